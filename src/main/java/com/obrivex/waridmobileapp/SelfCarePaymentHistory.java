/*
 * Shows payment history fetched with the stored "token". Once the view exists it starts a
 * GetPaymentHistory task, which reports back through onGetPaymentHistorySuccess or
 * onGetPaymentHistoryError. On success the results are copied into the retained list in reverse
 * order and bound through the inner adapter, whose rows reuse cached TextViews. A null result
 * shows the empty-list label instead. On error an InfoDialogFragment is shown, and its OK callback
 * either returns to HomeActivity or finishes the activity.
 */
package com.obrivex.waridmobileapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obrivex.waridmobileapp.remoteservices.GetPaymentHistory;

import java.util.ArrayList;
import java.util.Collections;

/**
 * @class SelfCarePaymentHistory.
 * @brief Display Payment History.
 */
public class SelfCarePaymentHistory extends SelfCareBaseFragment implements InfoDialogFragment.IInfoDialogListener, GetPaymentHistory.IGetPaymentHistoryListener 
{
    /******************************************* PRIVATE DATA MEMBERS ********************************************/
    private ArrayList<PaymentHistory> _paymentHistoryItems;
    private SelfCarePaymentHistoryAdapter _adapter;
    
    /************************************* CONSTRUCTOR/ MEMBER FUNCTIONS ********************************************/
    public SelfCarePaymentHistory()
    {
        TAG = "SELF_CARE_PAYMENT_HISTORY_FRAG";
    }

    public void setArguments(Bundle args)
    {}

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {   
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps _paymentHistoryItems and _adapter across configuration
        // changes, so this list is created once per fragment rather than once per activity.
        setRetainInstance(true);
        
        _paymentHistoryItems = new ArrayList<PaymentHistory>();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.self_care_payment_history_layout, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);
        
        String token = PersistentData.getDataField(getActivity(), "token");
        GetPaymentHistory remoteTask = new GetPaymentHistory(this);
        // The task is kept in the base class field _asyncService as well as run here, so
        // SelfCareBaseFragment code can reach it.
        _asyncService = remoteTask;
        remoteTask.execute(token);
    }

    /**************************************** OVERRIDDEN CALL BACK IMPLEMENTATIONS **********************************/
    @Override
    public void onGetPaymentHistorySuccess(ArrayList<PaymentHistory> result) 
    {
        hideWaitBar();
        
        Activity activity = getActivity();
        // The title and list are shown only once a result arrives, right after the wait bar is
        // hidden.
        activity.findViewById(R.id.title).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.list).setVisibility(View.VISIBLE);
        
        ListView listView = (ListView) activity.findViewById(R.id.list);
        final TextView tv = (TextView) activity.findViewById(R.id.empty_list_label);
           
        // Only a null result counts as "no history": the list is hidden and the empty label shown.
        // An empty but non-null list takes the first branch and shows an empty ListView with no
        // label.
        if (result != null) 
        {
            tv.setVisibility(View.GONE);
            
            _paymentHistoryItems.clear();
            _paymentHistoryItems.addAll(result);
            // Reversing flips the order the service returned, e.g. entries A, B, C are listed as
            // C, B, A.
            Collections.reverse(_paymentHistoryItems);
            
            listView = (ListView) activity.findViewById(R.id.list);
            listView.setClickable(false);
            
            // The adapter is built once over _paymentHistoryItems itself, so a later success
            // refills that same list in place and the existing adapter shows the new contents.
            if(_adapter == null)
                 _adapter = new SelfCarePaymentHistoryAdapter(this, R.layout.payment_history_list_item, _paymentHistoryItems);
            
            listView.setAdapter(_adapter);
        } 
        else 
        {
            listView.setVisibility(View.GONE);
            tv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onGetPaymentHistoryError(String errMsg) 
    {
        hideWaitBar();
        InfoDialogFragment dg = new InfoDialogFragment();
        dg.setArguments(R.string.error_title, errMsg, getTag());
        dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), errMsg);
    }
    
    @Override
    public void onInfoDialogClickedOK(String exitValue) 
    {
        // Only a message beginning with "401" counts. For example, "401 Unauthorized" gives index
        // 0 and starts HomeActivity with CLEAR_TOP and EXIT=true, while "Error 401" gives index 6
        // and just finishes the activity.
        if(exitValue.indexOf("401") == 0)
        {
            Intent i = new Intent(getActivity(), HomeActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("EXIT", true);
            startActivity(i);
        }
        else
            getActivity().finish();
    }
    
    /******************************************* INNER CLASS DEFINITIONS ********************************************/
    class SelfCarePaymentHistoryAdapter extends ArrayAdapter<PaymentHistory>
    {
        int _layoutResourceId;
        Object _context;

        public SelfCarePaymentHistoryAdapter(Object context, int resourceId, ArrayList<PaymentHistory> objects) 
        {
            // The context argument must be a Fragment. ArrayAdapter receives that fragment's host
            // activity, and getView casts _context the same way.
            super(((Fragment)context).getActivity(), resourceId, objects);
            
            _layoutResourceId = resourceId;
            _context = context;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            ItemHolder holder = null;
            Activity activity = ((Fragment)_context).getActivity();
            
            // A recycled row carries its ItemHolder in the view tag, so findViewById runs only
            // when a row is first inflated.
            if(row == null)
            {
                LayoutInflater inflater = activity.getLayoutInflater();
                row = inflater.inflate(_layoutResourceId, parent, false);
                
                holder = new ItemHolder();
                holder._amount = (TextView)row.findViewById(R.id.amount_value);
                holder._date = (TextView)row.findViewById(R.id.date_value);
                holder._type = (TextView)row.findViewById(R.id.payment_type_value);
                
                row.setTag(holder);
            }
            else
            {
                holder = (ItemHolder)row.getTag();
            }
            
            PaymentHistory item = getItem(position);
            holder._amount.setText(item.get_amount());
            holder._date.setText(item.get_date());
            holder._type.setText(item.get_type());
            
            return row;
        }
        
        /**
         * Caches the three TextViews of one payment row so getView can fill a recycled row without
         * looking them up again.
         */
        class ItemHolder
        {
            TextView _amount;
            TextView _date;
            TextView _type;
        }
    }
}
