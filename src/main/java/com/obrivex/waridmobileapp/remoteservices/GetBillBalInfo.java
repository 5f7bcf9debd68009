package com.obrivex.waridmobileapp.remoteservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.obrivex.waridmobileapp.BillBalInfo;
import com.obrivex.waridmobileapp.DataBundle;
import com.obrivex.waridmobileapp.Globals;
import com.obrivex.waridmobileapp.LTESharedBundle;
import com.obrivex.waridmobileapp.PersistentData;
import com.obrivex.waridmobileapp.PostBillAndUsage;
import com.obrivex.waridmobileapp.PostBillInfo;
import com.obrivex.waridmobileapp.PreBalInfo;
import com.obrivex.waridmobileapp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Will invoke the web service which Retrieves the details of an account's bill and balance information.
 * The data returned is as follows:
 * 
 * - Prepaid balance and data bundles, or postpaid bill info
 * - Shared bundle info
 * 
 * As this is a network operation, it is performed asynchronously and therefore can not be
 * run on the UI Thread.
 */
public class GetBillBalInfo extends AsyncTaskBase<String, Void, BillBalInfo>
{
    /**
     * Constructor. Performs basic initialization of class members
     * @param context Reference to the fragment
     */
    public GetBillBalInfo(Object context)
    {
        // Perform the default constructor
        super();

        // Clear any exception generated during a previous async task
        _se = null;

        // Save the reference to the listener. An exception will be generated if the class doesn't
        // implement the expected interface
        try
        {
            setListener((IGetBillBalInfoListener) context);
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement GetBillBalInfo.IGetBillBalInfoListener interface");
        }
    }

    /**
     * Will invoke the web service
     */
    @Override
    protected BillBalInfo doInBackground(String... params)
    {
        BillBalInfo billBalInfo = null;
        HttpURLConnection connection = null;
        String token = params[0];

        try
        {
            // Construct the URL for the GetBillBalInfo Operation.
            URL url = new URL("https://203.0.113.10/ClientService.svc/GetBillInfo");

            // Open a connection to the server
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            // Set the HTTP method to POST
            connection.setRequestMethod("POST");

            // Use the connection for input/output
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // Allows us to perform a POST
            connection.setFixedLengthStreamingMode(0);

            // The web service requires the following format
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "token:" + token);

            // Close the connection after the request on newer Android versions
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                connection.setRequestProperty("Connection", "close");
            }

            // Connect to the network and determine the response code
            connection.connect();
            int responseCode = connection.getResponseCode() / 100;

            // Has this task been cancelled?
            if( isCancelled() == true )
                return null;

            // Process the response code
            switch (responseCode)
            {
                // The server returned an error
                case 5:
                    BufferedReader brServer = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    String serverErrorMessage = brServer.readLine();

                    // Check for a WCF formatted exception
                    if( Globals.isJSONValid(serverErrorMessage) == true )
                    {
                        JSONObject jsonResponse = new JSONObject(serverErrorMessage);
                        brServer.close();
                        throw new ServerException(jsonResponse.getString("inner_detail"));
                    }
                    else
                    {
                        brServer.close();
                        throw new ServerException(serverErrorMessage);
                    }

                // There was a client error
                case 4:
                    BufferedReader brClient = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    String clientErrorMessage = brClient.readLine();

                    // Remove double quotes
                    clientErrorMessage = clientErrorMessage.replace("\"", "");

                    // Check for 401 error
                    if( clientErrorMessage.indexOf("401") == 0 )
                        clientErrorMessage += getListener().getActivity().getResources().getString(R.string.redirect_to_sign);
                    else
                        clientErrorMessage = "Client Error: " + clientErrorMessage;

                    brClient.close();
                    throw new ServerException(clientErrorMessage);

                // It's all good!
                default:
                    // STEP 1: Read in the data returned
                    BufferedReader brResponse = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    // STEP 2: Extract the JSON data from the web service response.
                    JSONObject jsonResponse = new JSONObject(brResponse.readLine());

                    // Extract the GetBillInfoResult object
                    JSONObject infoObject = jsonResponse.getJSONObject("GetBillInfoResult");

                    // Get the subscriber type
                    String subtype = PersistentData.getDataField(getListener().getActivity(), "subtype");
                    String dataNetworkType = infoObject.getString("SubscriberType");

                    //----------------------------------------------------------------
                    // Get the previous phone number type from the local cache
                    SharedPreferences settings =  getListener().getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    String previousDataNetworkType = settings.getString("dataNetworkType", "");

                    // Has the phone number type changed?
                    if (previousDataNetworkType.equals(dataNetworkType) == false)
                    {
                        // Yes. Save the new value
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("dataNetworkType", dataNetworkType);
                        editor.commit();
                    }

                    //----------------------------------------------------------------
                    // Extract the SharedBundleInfo section
                    JSONObject sharedBundleInfoJSON = infoObject.getJSONObject("SharedBundleInfo");
                    JSONArray sharedBundlesArray = sharedBundleInfoJSON.getJSONArray("DataBucket");
                    ArrayList<DataBundle> sharedBundles = new ArrayList<>();
                    if (sharedBundlesArray != null && sharedBundlesArray.length() > 0)
                    {
                        int count = sharedBundlesArray.length();
                        for(int i=0;i<count;i++)
                        {
                            JSONObject item = sharedBundlesArray.getJSONObject(i);
                            sharedBundles.add(new DataBundle(item.getString("Name"), item.getString("NameDesc"), item.getString("Expiry"), item.getString("Value")));
                        }
                    }

                    // Extract the Child List section
                    JSONArray childrenArray= sharedBundleInfoJSON.getJSONArray("ChildList");
                    ArrayList<String> children = new ArrayList<>();
                    if (childrenArray != null && childrenArray.length() > 0)
                    {
                        int count = childrenArray.length();
                        for(int i=0;i<count;i++)
                        {
                            JSONObject item = childrenArray.getJSONObject(i);
                            String childNum = item.getString("Name");
                            if( childNum.equals("null") == false )
                                children.add(childNum);
                        }
                    }
                    LTESharedBundle sharedBundleInfo = new LTESharedBundle(0, "", sharedBundles, children);

                    // STEP 3: Create the objects that will be returned
                    // Process a prepaid account
                    if( subtype.equals("PREP") == true )
                    {
                        // Extract the subscriber number
                        String subno = PersistentData.getDataField(getListener().getActivity(), "phone");

                        // Extract prepaid data
                        JSONObject prepaidBalInfoJSON = infoObject.getJSONObject("PREPBillInfo");

                        // Get the 2G data bundles
                        JSONObject dataBundle2G;
                        JSONArray dataBundle2GList;
                        ArrayList<DataBundle> data2GList = new ArrayList<>();
                        if (dataNetworkType.equals("4GLTE") == false)
                        {
                            // Get the 2g data bundle info
                            dataBundle2G = prepaidBalInfoJSON.getJSONObject("DataBundle2G");
                            if (dataBundle2G.isNull("ReturnCode") == false)
                            {
                                dataBundle2GList = dataBundle2G.optJSONArray("DataBundleList");
                                if (dataBundle2G.getInt("ReturnCode") == 0)
                                {
                                    if (dataBundle2GList != null && dataBundle2GList.length() > 0)
                                    {
                                        int count = dataBundle2GList.length();
                                        for(int i=0;i<count;i++)
                                        {
                                            JSONObject item = dataBundle2GList.getJSONObject(i);
                                            data2GList.add(new DataBundle(item.getString("Name"), item.getString("Expiry"), item.getString("Value")));
                                        }
                                    }
                                }
                            }
                        }

                        // Get the 4G data bundles
                        JSONObject dataBundle4G;
                        JSONArray dataBundle4GList;
                        ArrayList<DataBundle> data4GList = new ArrayList<>();
                        dataBundle4G = prepaidBalInfoJSON.getJSONObject("DataBundle4G");
                        if (dataBundle4G.isNull("ReturnCode") == false)
                        {
                            dataBundle4GList = dataBundle4G.optJSONArray("DataBundleList");
                            if (dataBundle4G.getInt("ReturnCode") == 0)
                            {
                                if (dataBundle4GList != null && dataBundle4GList.length() > 0)
                                {
                                    int count = dataBundle4GList.length();
                                    for(int i=0;i<count;i++)
                                    {
                                        JSONObject item = dataBundle4GList.getJSONObject(i);
                                        data4GList.add(new DataBundle(item.getString("Name"), item.getString("Expiry"), item.getString("Value")));
                                    }
                                }
                            }
                        }

                        // Create the data structure to hold the prepaid account balance information
                        PreBalInfo preBalInfo = new PreBalInfo(subno, prepaidBalInfoJSON.getString("accountBalance"),
                                                               data2GList, data4GList, null);

                        // Create the data structure to hold the bill balance information
                        billBalInfo = new BillBalInfo(dataNetworkType, preBalInfo, sharedBundleInfo);
                    }
                    else
                    {
                        // Extract the postpaid data
                        JSONObject info = infoObject.getJSONObject("POSTBillInfo");

                        // Create the data structure to hold the postpaid account balance information
                        PostBillInfo postBillInfo = new PostBillInfo(info.getString("PSUBNO"), info.getString("PAST_DUE").replace(" ", ""),
                                                                     info.getString("O_CRDLIM").replace(" ", ""),
                                                                     info.getString("TOTAL_AMT"), info.getString("UNBILLED").replace(" ", ""));

                        // Create the data structure to hold the postpaid account balance info
                        PostBillAndUsage postBillAndUsage = new PostBillAndUsage(dataNetworkType, postBillInfo, null, null, null);

                        // Create the data structure to hold the bill balance information
                        billBalInfo = new BillBalInfo(dataNetworkType, postBillAndUsage, sharedBundleInfo);
                    }

                    // All done
                    brResponse.close();
                    break;
            }
        }
        catch (ServerException se)
        {
            // Made it here? Then there is some kind of error. Store the exception
            // in a member variable which will be passed to the UI thread
            _se = se;
        }
        catch (IOException ex)
        {
            //TODO: Check to ensure no sensitive data is available in the exception message
            String errorMsg = ex.toString();
            errorMsg = "IOException: " + errorMsg + " (Connection Timed Out)";
            _se = new ServerException(errorMsg);
        }
        catch (Exception ex)
        {
            //TODO: Check to ensure no sensitive data is available in the exception message
            // Store the exception in a member variable which will be passed to the UI thread
            String errorMsg = ex.toString();
            errorMsg = "Exception: " + errorMsg;
            _se = new ServerException(errorMsg);
        }
        finally
        {
            if( connection != null )
                connection.disconnect();
        }

        return billBalInfo;
    }

    /**
     * This method is invoked after the async task has finished executing. The data returned will
     * be passed to the listener for further processing
     */
    @Override
    protected void onPostExecute(BillBalInfo result)
    {
        // Ignore the result if the task was cancelled
        if (isCancelled() == false )
        {
            // Did an error occur during the async task?
            if( _se != null )
            {
                // Yes. Pass the error back to the UI thread
                getListener().onGetBillBalInfoError(_se.getMessage());
            }
            else
            {
                // Pass the BillBalInfo object back to the listener
                getListener().onGetBillBalInfoSuccess(result);
            }
        }
    }

    /**
     * Returns the listener for this async task. This allows us to perform callbacks
     * @return The IGetBillBalInfoListener reference for our listener
     */
    @Override
    protected IGetBillBalInfoListener getListener()
    {
        return (IGetBillBalInfoListener) super.getListener();
    }

    @Override
    protected void generalErrorCallback()
    {
        getListener().onGetBillBalInfoError(getErrorMessage());
    }

    /**
     * Defines the functionality which a listener of this async task must implement
     */
    public interface IGetBillBalInfoListener extends IAsyncTaskBaseListener
    {
        // Success
        void onGetBillBalInfoSuccess(BillBalInfo billBalInfo);

        // Error
        void onGetBillBalInfoError(String errorMessage);
    }
}
