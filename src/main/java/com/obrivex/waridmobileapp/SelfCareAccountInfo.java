/*
 * Account info screen of self care. Once its view exists, it starts a GetAccountDetails request
 * with the stored token and keeps the task in the base class field so it can be cancelled. On
 * success it fills labels in the activity layout with the name, number, package, subtype and
 * connection date. Prepaid accounts also get an SMS bundle line, which postpaid accounts hide. On
 * error it shows an info dialog, and the OK callback either returns to the home screen or closes
 * the activity.
 */
package com.obrivex.waridmobileapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrivex.waridmobileapp.remoteservices.GetAccountDetails;

public class SelfCareAccountInfo extends SelfCareBaseFragment
        implements
        InfoDialogFragment.IInfoDialogListener,
        GetAccountDetails.IGetAccountDetailsListener
{
    public SelfCareAccountInfo()
    {
        // get_TAG in the base class returns this identifier.
        TAG = "SELF_CARE_ACC_INFO_FRAG";
    }

    /**
     * Arguments are neither read nor passed to super, so this fragment keeps none.
     */
    @Override
    public void setArguments(Bundle args)
    {
        // no need to parse args
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The fragment object survives configuration changes. onViewCreated still runs for each
        // new view and starts a fresh request.
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.self_care_account_info_layout, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {

        // super shows the wait dialog before the request starts; either callback hides it.
        super.onViewCreated(v, savedInstanceState);

        String token = PersistentData.getDataField(this.getActivity(),
                "token");
        GetAccountDetails remoteTask = new GetAccountDetails(this);
        // Stored in the base class so that onDestroy, or a back press on the wait dialog, can
        // cancel the request.
        this._asyncService = remoteTask;
        remoteTask.execute(token);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // tracker
        Bundle bundle = new Bundle();
        // Logs a screen view to Firebase Analytics each time the fragment starts.
        bundle.putString(Globals.Param.Screen_Name, "Account Info Screen");
        ((DefaultActivity) this.getActivity())._firebaseAnalytics.logEvent(Globals.Event.Screen_View,
                bundle);
    }

    @Override
    public void onGetAccountDetailsSuccess(AccountInfo accInfo)
    {
        this.hideWaitBar();

        // Views are looked up in the activity rather than the fragment view. The title and plate
        // are made visible only once the data has arrived.
        Activity activity = this.getActivity();
        // display title label
        activity.findViewById(R.id.title).setVisibility(View.VISIBLE);
        // display plate
        activity.findViewById(R.id.acc_info_plate).setVisibility(View.VISIBLE);

        // get customer name from shared preferences
        String custName = this.getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("custname", "");
        custName = Globals.capitalize(custName);

        TextView tv = (TextView) activity.findViewById(R.id.name_value);
        tv.setText(custName);

        tv = (TextView) activity.findViewById(R.id.my_contact_value);
        tv.setText("0" + accInfo.get_subno());

        tv = (TextView) activity.findViewById(R.id.current_package__value);

        // The account counts as prepaid only when the stored subtype is exactly PREP; any other
        // value takes the postpaid branch.
        if (PersistentData.getDataField(activity,
                "subtype").equals("PREP"))
        {
            PrepaidAccountInfo preAccInfo = accInfo.get_prepaidInfo();
            tv.setText(preAccInfo.get_currentPackageDesc());

            tv = (TextView) activity.findViewById(R.id.pkg_sms_value);
            String smsBundleId = preAccInfo.get_currentSmsBundleID();
            // The label defaults to the no-package text, which SMSOFF keeps. A bundle found in the
            // CMS store shows its title, and an unknown ID is shown as is.
            tv.setText(R.string.no_sms_pkg);
            if (!smsBundleId.equals("SMSOFF"))
            {
                PackageBase smsBundle = ResourceManager.CMSStoreHelper.getPackageWithID(activity, "SMS",
                        smsBundleId);
                if (smsBundle != null)
                {
                    tv.setText(smsBundle.get_title());
                }
                else
                {
                    tv.setText(smsBundleId);
                }
            }
        }
        else
        // postpaid
        {
            tv.setText(accInfo.get_packageID());
            activity.findViewById(R.id.pkg_sms_label).setVisibility(View.GONE);
            activity.findViewById(R.id.pkg_sms_value).setVisibility(View.GONE);
        }

        tv = (TextView) activity.findViewById(R.id.subtype_value);
        tv.setText(accInfo.get_subtype());

        tv = (TextView) activity.findViewById(R.id.conn_date_value);
        tv.setText(accInfo.get_connDate());
    }

    @Override
    public void onGetAccountDetailsError(String errMsg)
    {
        this.hideWaitBar();
        // show alert
        InfoDialogFragment dialog = new InfoDialogFragment();
        // The fragment's own tag goes to the dialog, and the error message becomes the dialog's
        // fragment tag.
        dialog.setArguments(R.string.error_title, errMsg, this.getTag());
        dialog.showAllowingStateLoss(this.getActivity().getSupportFragmentManager(), errMsg);
    }

    @Override
    public void onInfoDialogClickedOK(String tag)
    {
        // A tag starting with 401 exits to the home screen. CLEAR_TOP removes the activities above
        // HomeActivity, and the EXIT extra is passed along for it. Any other tag just closes this
        // activity.
        if (tag.indexOf("401") == 0)
        {
            Intent intent = new Intent(this.getActivity(), HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("EXIT", true);
            this.startActivity(intent);
        }
        else
        {
            this.getActivity().finish();
        }
    }
}
