/*
 * Fetches postpaid voice, GPRS, SMS and data bucket usage in the background for a token and hands
 * a PostBillAndUsage to a listener. doInBackground posts an empty body and maps 4xx and 5xx
 * responses to ServerException. On success it fills the quota objects from the response fields.
 * Errors are parked in _se; unless the task was cancelled, onPostExecute calls the error callback
 * when _se is set and the success callback otherwise.
 */
package com.obrivex.waridmobileapp.remoteservices;

import android.os.Build;

import com.obrivex.waridmobileapp.BundleDetail;
import com.obrivex.waridmobileapp.Globals;
import com.obrivex.waridmobileapp.PostBillAndUsage;
import com.obrivex.waridmobileapp.PostGPRSQuota;
import com.obrivex.waridmobileapp.PostVoiceQuota;
import com.obrivex.waridmobileapp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPostUsageInfo extends AsyncTaskBase<String, Void, PostBillAndUsage>
{
	public static interface IGetPostUsageInfoListener extends IAsyncTaskBaseListener
	{
		void onGetPostUsageInfoSuccess(PostBillAndUsage result);
		void onGetPostUsageInfoError(String message);
	}
	
	
	/**
	 * Rejects any listener not implementing IGetPostUsageInfoListener with a ClassCastException
	 * that names it.
	 */
	public GetPostUsageInfo(Object listener)
	{
		_se = null;
		
		try
		{
			setListener((GetPostUsageInfo.IGetPostUsageInfoListener) listener);
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(listener.toString()
					+ " must implement GetPostUsageInfo.IGetPostUsageInfoListener interface");
		}
	}
	
	
	@Override
	protected PostBillAndUsage doInBackground(String... params)
	{
		// Stays null unless the success branch is reached; on error paths onPostExecute looks only
		// at _se.
		PostBillAndUsage result = null;
		HttpURLConnection jc = null;
		
        try
        {
            // Only params[0], the token, is read, and the request carries no body.
            String token = params[0];
            
            URL url = new URL("https://203.0.113.10/ClientService.svc/GetPostpaidUsageV2");
            jc = (HttpURLConnection)url.openConnection();
            jc.setConnectTimeout(30000);
            jc.setReadTimeout(30000);
            jc.setRequestMethod("POST");
            jc.setDoInput(true);
            jc.setDoOutput(true);
            // A zero length matches the fact that nothing is written to the output stream before
            // the response is read.
            jc.setFixedLengthStreamingMode(0);
            	
            //make some HTTP header nicety
            jc.setRequestProperty("Content-Type", "application/json");
            jc.setRequestProperty("Authorization", "token:" + token);
            
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
            	jc.setRequestProperty("Connection", "close");
            
            //open
            jc.connect();

            // Status divided by 100 picks the branch: 401 gives 4, 500 gives 5, and 200 gives 2,
            // which goes to the default branch.
            int statusCode = jc.getResponseCode()/100;

            //check if this async task cancelled
            if (isCancelled())
            	return null;
            
            switch (statusCode)
            {
	            case 4: 
	            {
	            	BufferedReader reader = new BufferedReader(new InputStreamReader(jc.getErrorStream()));			
	            	// Unlike the 5xx branch, every line of the error body is concatenated before
	            	// it is checked, so a multi-line message is kept whole.
	            	String str = "", msg = reader.readLine();
	            	while (msg != null)
	            	{
	            		str += msg;
	            		msg = reader.readLine();
	            	}
	            	
	            	msg = str;
	            	msg = msg.replace("\"", "");
	            	// A body starting with 401 once quotes are removed gets the sign-in text
	            	// appended through the listener's activity; other client errors get a Client
	            	// Error prefix.
	            	if (msg.indexOf("401") == 0)
	            		msg += this.getListener().getActivity().getResources().getString(R.string.redirect_to_sign);
	            	else
	            		msg = "Client Error: " + msg;
	            	reader.close();
	            	throw new ServerException(msg);
	            }
	            case 5: 
	            {
	            	BufferedReader reader = new BufferedReader(new InputStreamReader(jc.getErrorStream()));			
	            	
	            	String msg = reader.readLine();
	            	// A JSON body yields only its inner_detail value; plain text is used as the
	            	// message unchanged.
	            	if (Globals.isJSONValid(msg))
	            	{
	            		JSONObject jsonResponse = new JSONObject(msg);
	            		reader.close();
	            		throw new ServerException(jsonResponse.getString("inner_detail"));
	            	}
	            	else
	            	{
	            		reader.close();
	            		throw new ServerException(msg);
	            	}
	            }
	            default://Acceptable...
	            {
	            	//read
	                BufferedReader reader = new BufferedReader(new InputStreamReader(jc.getInputStream()));
	                
	                JSONObject jsonResponse = new JSONObject(reader.readLine());
	                JSONObject dataRes = jsonResponse.getJSONObject("GetPostpaidUsageV2Result");
	                
	                // Only RETCODE 1 fills the quotas. Any other code returns the object built
	                // with five null arguments, with no setter run, and it still reaches the
	                // success callback.
	                int retCode = dataRes.getInt("RETCODE");
	                
	                result = new PostBillAndUsage(null, null, null, null, null);
	                
	                if (retCode == 1)
	                {
	                	// Arguments follow the response fields P_SUBNO, then the free and used ON
	                	// minutes, then the free and used OFF minutes; getString throws if any is
	                	// absent, which lands in the generic catch.
	                	result.set_postVoiceQuota(new PostVoiceQuota(
	                    		dataRes.getString("P_SUBNO"), 
	                    		dataRes.getString("S_FREE_ON_MIN"),
	                    		dataRes.getString("S_USED_ON_MIN"),
	                    		dataRes.getString("S_FREE_OFF_MIN"),
	                    		dataRes.getString("S_USED_OFF_MIN")));
	                    result.set_postGPRSQuota(new PostGPRSQuota(
	                    		dataRes.getString("S_FREE_GPRS"),
	                    		dataRes.getString("S_USED_GPRS"),
	                    		dataRes.getString("S_FREE_SMS"),
	                    		dataRes.getString("S_USED_SMS")));
	                    	
	                    // getJSONArray throws when dataBucketList is missing, so such a response
	                    // fails as a whole; an empty array yields an empty list rather than null.
	                    JSONArray dataBundleList = dataRes.getJSONArray("dataBucketList");
	                    ArrayList<BundleDetail> data4GList = new ArrayList<BundleDetail>();
	                    if (dataBundleList != null)
	                    {
	                    	int length = dataBundleList.length();
	                    	
	                    	if (length > 0)
	                    	{
	    	                    for(int i = 0; i < length; i++)
	    	                    {
	    	                    	JSONObject item = dataBundleList.getJSONObject(i);
	    	                    	// Each bucket needs all five keys (name, expiry, total, used
	    	                    	// and value); one missing key aborts the whole parse.
	    	                    	BundleDetail bd = new BundleDetail(
	    	                    			item.getString("name"), 
	    	                    			item.getString("expiry"), 
	    	                    			item.getString("total"), 
	    	                    			item.getString("used"), 
	    	                    			item.getString("value"));
	    	                    	
	    	                    	data4GList.add(bd);
	    	 	                }
	                    	}
	                    }
	                    	
	                    result.set_post4GQuota(data4GList);
	                }
	                
	                reader.close();
	                	
	                return result;
	            }
            }
		}
        catch (ServerException se)
		{
			_se = se;
			return result;
		}
        catch (IOException ioe)
        {
        	String msg = ioe.toString();
        	// The timeout wording is added to every IOException, not only to timeouts.
        	msg = "IOException: " + msg + " (Connection Timed Out)"; 
        	
        	_se = new ServerException(msg);
            return result;
        }
		catch (Exception e)
		{
			String msg = e.toString();
            msg = "Exception: " + msg; 
        		
			_se = new ServerException(msg);
			return result;
		}
		finally
		{
			if (jc != null)
				jc.disconnect();
		}
	}

	
	@Override
	protected void onPostExecute(PostBillAndUsage result)
	{
        // A cancelled task delivers no callback at all, neither success nor error.
        if (!isCancelled())
        {
	        if (_se != null)
	            getListener().onGetPostUsageInfoError(_se.getMessage());
	        else
	            getListener().onGetPostUsageInfoSuccess(result);
        }
	}

	
	@Override
	protected IGetPostUsageInfoListener getListener()
	{
		return (IGetPostUsageInfoListener)super.getListener();
	}


	@Override
	protected void generalErrorCallback()
	{
		getListener().onGetPostUsageInfoError(getErrorMessage());
	}
	
	
}
