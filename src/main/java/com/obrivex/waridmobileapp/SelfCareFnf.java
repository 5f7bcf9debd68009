/*
 * Shows the subscriber's friends-and-family numbers in a list and lets the user add and delete
 * entries through remote calls. onViewCreated checks READ_CONTACTS, and proceedWithAction then
 * starts GetFnFList, whose success callback fills _fnfItems, looks up contact names, builds the
 * adapter and wires the add button. A delete starts from a row's delete button, goes through a
 * confirmation dialog and FnFDelete, and ends in onFnFDeleteSuccess. An add starts from
 * FnFAddDialog, passes CustomListener's number check, and goes through FnFAdd to onFnFAddSuccess.
 * The adapter wraps _fnfItems itself, so adapter add and remove calls change that list, and the
 * size checks on it see those changes.
 */
package com.obrivex.waridmobileapp;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrivex.waridmobileapp.remoteservices.FnFAdd;
import com.obrivex.waridmobileapp.remoteservices.FnFDelete;
import com.obrivex.waridmobileapp.remoteservices.GetFnFList;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance receives the results of all three remote tasks and the info dialog's OK click, so
 * every callback below runs against the same _fnfItems and _adapter.
 */
public class SelfCareFnf extends SelfCareBaseFragment implements
        InfoDialogFragment.IInfoDialogListener, GetFnFList.IGetFnFListListener, FnFDelete.IFnFDeleteListener,
        FnFAdd.IFnFAddListener {
    /**
     * The adapter is built over this exact list object, so it must be refilled in place and never
     * reassigned.
     */
    private ArrayList<FnFItem> _fnfItems;
    /**
     * Built on the first successful list load and reused afterwards, which works because the list
     * it wraps is refilled rather than replaced.
     */
    private SelfCareFnfListAdapter _adapter;
    /**
     * True only between this fragment's own permission request and its result, so
     * onRequestPermissionsResult reacts once per request.
     */
    private boolean _isPermissionRequested;

    public SelfCareFnf() {
        TAG = "SELF_CARE_FNF_FRAG";
    }

    /**
     * Deliberately empty: any Bundle passed in is dropped and never stored on the fragment.
     */
    @Override
    public void setArguments(Bundle b) {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this object, and with it _fnfItems and _adapter, alive across configuration
        // changes.
        setRetainInstance(true);
        _fnfItems = new ArrayList<FnFItem>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The title bar belongs to the host activity's layout, not to this fragment's view.
        ImageView titlebar = (ImageView) getActivity().findViewById(R.id.title_bar);
        titlebar.setImageResource(R.drawable.custom_base_titlebar);
        return inflater.inflate(R.layout.self_care_fnf_layout, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_CONTACTS);
        // When contacts permission is missing, the list load waits for the permission result;
        // otherwise it starts at once.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            _isPermissionRequested = true;
            // request the permission; the result arrives in onRequestPermissionsResult
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_CONTACTS},
                    70);
        } else {
            proceedWithAction();
        }
    }

    /**
     * Reads the stored token and phone number and starts GetFnFList with them; the outcome arrives
     * in onGetFnFListSuccess or onGetFnFListError. The task is also kept in the base class field
     * _asyncService.
     */
    private void proceedWithAction() {
        String token = PersistentData.getDataField(getActivity(), "token");
        String subno = PersistentData.getDataField(getActivity(), "phone");
        GetFnFList remoteTask = new GetFnFList(this);
        _asyncService = remoteTask;

        remoteTask.execute(token, subno);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Ignores results this fragment did not ask for and clears the flag so a repeat delivery
        // is not handled twice.
        if (_isPermissionRequested) {
            _isPermissionRequested = false;

            // 70 is the request code passed in onViewCreated.
            switch (requestCode) {
                case 70: {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        proceedWithAction();

                    } else {
                        // permission denied, tell the user why the list can't be shown

                        InfoDialogFragment dg = new InfoDialogFragment();
                        // On denial no list request is made; the user only sees this info dialog.
                        dg.setArguments(
                                R.string.permission_denied,
                                getResources()
                                        .getString(R.string.permission_denied_read_contacts),
                                getTag());
                        dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "info_dg");
                    }
                }
                break;
            }
        }
    }


    /**
     * Builds the whole screen from the fetched list: it replaces the items, wires the add button,
     * adds the list footer, fills in contact names, attaches the adapter, may show the delete
     * tooltip, and logs the count.
     */
    @Override
    public void onGetFnFListSuccess(ArrayList<FnFItem> result) {
        hideWaitBar();

        final Activity activity = getActivity();
        ListView listView = (ListView) activity.findViewById(R.id.list);
        listView.setVisibility(View.VISIBLE);
        // Refilled in place rather than replaced, since the adapter holds a reference to this
        // list.
        _fnfItems.clear();
        _fnfItems.addAll(result);

        // Implements the add button click action
        Button addBtn = (Button) activity.findViewById(R.id.fnf_add_btn);
        addBtn.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // Creates and shows the add new FnF dialog box
                        FnFAddDialog dg = new FnFAddDialog();
                        dg.setArguments(null);
                        dg.show(getActivity().getSupportFragmentManager(), "FNF_ADD_DIALOG");

                        // Lets override the OK button click so the dialog doesn't dismiss, need to wait
                        // to make sure dialog is fully created
                        getActivity().getSupportFragmentManager().executePendingTransactions();
                        // Replacing the positive button's listener stops the AlertDialog from
                        // dismissing itself, so CustomListener decides when to close it.
                        final AlertDialog dialog = (AlertDialog) dg.getDialog();
                        Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        theButton.setOnClickListener(new CustomListener(dialog));
                    }
                }
        );


        // This is to add padding to the bottom part of the list view to overcome the button
        // overlapping the bottom item
        View v = getActivity().getLayoutInflater().inflate(R.layout.fnf_list_footer, null);
        listView.addFooterView(v);

        // An empty result shows the empty message. Otherwise each number gets one contacts query
        // on this thread, and unmatched numbers get a null name and id.
        if (result.size() <= 0) {
            TextView empty_msg = (TextView) getActivity().findViewById(R.id.fnf_list_empty_msg);
            empty_msg.setVisibility(View.VISIBLE);
        } else {
            for (FnFItem item : _fnfItems) {
                FnFData fnfData = lookupContact(getActivity(), item.get_number());
                item.set_name(fnfData.ContactName);
                item.set_contactId(fnfData.ContactID);
            }
        }

        // Picks the row layout by API level; only on API 11 and up are the scroll listener and the
        // row touch listeners attached.
        Boolean isV11Plus = false;
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            isV11Plus = true;
        }

        // Created only on the first load; later loads reuse it over the same refilled list.
        if (_adapter == null) {
            if (isV11Plus) {
                _adapter = new SelfCareFnfListAdapter(this, R.layout.fnf_list_item_v11, _fnfItems);
            } else {
                _adapter = new SelfCareFnfListAdapter(this, R.layout.fnf_list_item_v9, _fnfItems);
            }
        }

        listView.setAdapter(_adapter);

        // Add scroll event for V11 to make sure we are listening for scroll event
        if (isV11Plus) {
            listView.setOnScrollListener(_adapter);
        }


        // The tooltip needs a non-empty list, API 11 or up, and the showToolTip setting, which
        // defaults to true when never written.
        if (_fnfItems.size() > 0 && currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
            Boolean showToolTip = settings.getBoolean("showToolTip", true);
            if (showToolTip) {
                showDialog();
            }
        }

        Bundle bundle = new Bundle();
        bundle.putInt(Globals.Param.FnF_Count, _fnfItems.size());
        ((DefaultActivity) getActivity())._firebaseAnalytics.logEvent(Globals.Event.View_FnF_List, bundle);
    }


    /**
     * The error text doubles as the dialog's fragment tag.
     */
    @Override
    public void onGetFnFListError(String errMsg) {
        hideWaitBar();
        InfoDialogFragment dg = new InfoDialogFragment();
        dg.setArguments(R.string.error_title, errMsg, getTag());
        dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), errMsg);
    }

    /**
     * A string starting with "401" sends the user to HomeActivity with the stack cleared and EXIT
     * set, "OK_DIAG" keeps the screen open, and any other value finishes the activity. For
     * example, "401 expired" goes home, "OK_DIAG" does nothing, and "timeout" closes the screen.
     */
    @Override
    public void onInfoDialogClickedOK(String errMsg) {
        if (errMsg.indexOf("401") == 0) {
            Intent intent = new Intent(getActivity(), HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("EXIT", true);
            startActivity(intent);
        } else if (!errMsg.equals("OK_DIAG")) {
            getActivity().finish();
        }
    }

    /**
     * Holds the position the row had when getView bound it; getView makes a new listener on each
     * bind, so recycled rows report their current position.
     */
    class FNFDeleteListener implements View.OnClickListener {

        private int _itemPos;

        public FNFDeleteListener(int itemPos) {
            _itemPos = itemPos;
        }

        @Override
        public void onClick(View v) {
            onFnFItemDeleteClicked(_itemPos);
        }
    }


    /**
     * Asks for confirmation and only then starts FnFDelete with the token, the phone number, the
     * number at this position and the position as a string. A non-cancelable progress dialog is
     * shown while the request runs.
     */
    private void onFnFItemDeleteClicked(int itemPos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.fnf_delete_title);
        builder.setMessage(R.string.fnf_delete_message);

        final int position = itemPos;

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Bundle bundle = new Bundle();
                // Logs the count before deletion, while the item is still in the adapter.
                bundle.putInt(Globals.Param.FnF_Count, _adapter.getCount());
                ((DefaultActivity) getActivity())._firebaseAnalytics.logEvent(Globals.Event.FnF_Delete_Requested, bundle);


                String token = PersistentData.getDataField(getActivity(), "token");
                String subno = PersistentData.getDataField(getActivity(), "phone");
                String dNum = _fnfItems.get(position).get_number();
                mPd.setCancelable(false);
                mPd.show();
                new FnFDelete(SelfCareFnf.this).execute(token, subno, dNum, String.valueOf(position));
            }
        });

        // No extra work on cancel; the dialog closes by default.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Parses the result as the index to remove, so "2" removes the third item; a non-numeric
     * result makes parseInt throw NumberFormatException.
     */
    @Override
    public void onFnFDeleteSuccess(String result) {
        hideWaitBar();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // Snaps any swiped-open row back to x = 0 without animation, so a recycled view is not
            // left shifted after the removal.
            _adapter.closeViewToDelete();
        }

        _adapter.remove(_adapter.getItem(Integer.parseInt(result)));

        // Reads _fnfItems directly, because the adapter's remove has already shrunk it.
        if (_fnfItems.size() == 0) {
            TextView empty_msg = (TextView) getActivity().findViewById(R.id.fnf_list_empty_msg);
            empty_msg.setVisibility(View.VISIBLE);
        }

        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.fnf_deleted_msg), duration);
        toast.show();

        Bundle bundle = new Bundle();
        bundle.putInt(Globals.Param.FnF_Count, _adapter.getCount());
        ((DefaultActivity) getActivity())._firebaseAnalytics.logEvent(Globals.Event.FnF_Deleted, bundle);
    }


    /**
     * Keeps the error text as the dialog tag only when it starts with "401", so
     * onInfoDialogClickedOK can send the user home. Any other failure is tagged "OK_DIAG" and
     * leaves the screen open; for example, "Server busy" becomes "OK_DIAG".
     */
    @Override
    public void onFnFDeleteError(String errMsg) {
        hideWaitBar();

        String tag = errMsg;
        if (errMsg.indexOf("401") != 0) {
            tag = "OK_DIAG";
        }
        InfoDialogFragment dg = new InfoDialogFragment();
        dg.setArguments(R.string.error_title, errMsg, getTag());
        dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), tag);

        Bundle bundle = new Bundle();
        bundle.putString(Globals.Param.Err_Msg, errMsg);
        ((DefaultActivity) getActivity())._firebaseAnalytics.logEvent(Globals.Event.FnF_Delete_Failed, bundle);
    }

    /**
     * Drops the leading character, the 0 the input pattern demands, before sending, so
     * "03001234567" goes out as "3001234567". getView adds the 0 back for display.
     */
    private void onFnFAddDialogClickedOK(String aNum) {
        mPd.setCancelable(false);
        mPd.show();
        String sNum = aNum.substring(1);

        String token = PersistentData.getDataField(getActivity(), "token");
        String subno = PersistentData.getDataField(getActivity(), "phone");
        new FnFAdd(this).execute(token, subno, sNum);
    }

    /**
     * Uses the returned string both as the new item's number and for its contact lookup;
     * adapter.add appends it to _fnfItems and refreshes the list.
     */
    @Override
    public void onFnFAddSuccess(String result) {
        hideWaitBar();

        FnFItem item = new FnFItem(getActivity(), result, lookupContact(getActivity(), result));
        _adapter.add(item);

        TextView tv = (TextView) getActivity().findViewById(R.id.fnf_list_empty_msg);
        // The empty-list message is hidden only when it has text.
        if (tv.getText().length() > 0) {
            tv.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.fnf_added_title);
        String format = getResources().getString(R.string.fnf_added_msg);
        // The format string is filled with the returned number under the English locale.
        builder.setMessage(String.format(Locale.ENGLISH, format, result));

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        Bundle bundle = new Bundle();
        bundle.putInt(Globals.Param.FnF_Count, _adapter.getCount());
        ((DefaultActivity) getActivity())._firebaseAnalytics.logEvent(Globals.Event.FnF_Added, bundle);
    }

    /**
     * Chooses the dialog tag the same way as onFnFDeleteError: only errors starting with "401"
     * keep their text as the tag.
     */
    @Override
    public void onFnFAddError(String errMsg) {
        hideWaitBar();

        String tag = errMsg;
        if (errMsg.indexOf("401") != 0) {
            tag = "OK_DIAG";
        }
        InfoDialogFragment dg = new InfoDialogFragment();
        dg.setArguments(R.string.error_title, errMsg, getTag());
        dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(), tag);

        Bundle bundle = new Bundle();
        bundle.putString(Globals.Param.Err_Msg, errMsg);
        ((DefaultActivity) getActivity())._firebaseAnalytics.logEvent(Globals.Event.FnF_Add_Failed, bundle);

    }


    /**
     * Binds FnF rows and, on API 11 and up, lets each row's foreground slide right under the
     * finger. At most one row stays open at a time, tracked in _previousOpenTarget; the row is
     * closed when another row is dragged, when the list scroll state changes, or before a delete
     * result is applied.
     */
    class SelfCareFnfListAdapter extends ArrayAdapter<FnFItem> implements View.OnTouchListener,
            AbsListView.OnScrollListener {
        int _layoutResourceId;
        /**
         * Holds the owning fragment and is cast to Fragment wherever its activity is needed.
         */
        Object _context;
        private Boolean _isDragging;
        private float _dragStart;
        private View _previousOpenTarget;
        /**
         * An open row rests at 75% of the screen width; a drag must cover at least 20% of the
         * width to change its state.
         */
        private static final float WIDTH_PERCENT_MOVE_TO = 0.75f;
        private static final float WIDTH_PERCENT_DRAG_LIMIT = 0.20f;
        /**
         * Drags shorter than this tolerance count as no movement and leave the row where it is.
         */
        private static final float FLOATING_POINT_TOLERENCE = 0.0001f;
        private static final int ANIM_SPEED = 200;
        private Bitmap _defaultContactPhoto;


        public SelfCareFnfListAdapter(Object context, int layoutResourceId, ArrayList<FnFItem> data) {
            super(((Fragment) context).getActivity(), layoutResourceId, data);
            _layoutResourceId = layoutResourceId;
            _context = context;
            _isDragging = false;
            _previousOpenTarget = null;
            // Decoded once per adapter and rounded with radius 15; used for rows without a contact
            // photo.
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture);
            _defaultContactPhoto = Globals.ImageHelper.getRoundedCornerBitmap(bmp, 15);
        }

        /**
         * Reuses the recycled row and its ItemHolder when there is one. The number is shown with a
         * leading "0", so a stored "3001234567" shows as "03001234567". A contact photo is used
         * only when the item has a contact id and a photo.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ItemHolder holder;
            Activity activity = ((Fragment) _context).getActivity();

            if (row == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                row = inflater.inflate(_layoutResourceId, parent, false);
                holder = new ItemHolder();
                holder._name = (TextView) row.findViewById(R.id.fnf_name);
                holder._number = (TextView) row.findViewById(R.id.fnf_number);
                holder._img = (ImageView) row.findViewById(R.id.item_icon);

                row.setTag(holder);

            } else {
                holder = (ItemHolder) row.getTag();
            }

            FnFItem item = getItem(position);
            String fnfNo = "0" + item.get_number();
            holder._number.setText(fnfNo);
            holder._name.setText(item.get_name());

            if (item.get_contactId() != null) {
                Bitmap contactPhoto = item.get_contactPhoto();
                if (contactPhoto != null) {
                    holder._img.setImageBitmap(contactPhoto);
                } else {
                    holder._img.setImageBitmap(_defaultContactPhoto);
                }
            } else {
                holder._img.setImageBitmap(_defaultContactPhoto);
            }

            View deleteBtn = row.findViewById(R.id.fnf_delete_btn);
            // Set on every bind so a recycled row deletes the item now at this position.
            deleteBtn.setOnClickListener(new FNFDeleteListener(position));

            View v = row.findViewById(R.id.fnf_list_item_fg);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                v.setOnTouchListener(this);
            }

            return row;
        }

        class ItemHolder {
            TextView _name;
            TextView _number;
            ImageView _img;
        }

        private float mLastTouchX;
        /**
         * INVALID_POINTER_ID means no gesture is being tracked; a DOWN is accepted only in that
         * state.
         */
        private int mActivePointerId = INVALID_POINTER_ID;
        private static final int INVALID_POINTER_ID = -1;


        /**
         * A small state machine. DOWN records the grab point and pointer, and the first MOVE of at
         * least 5 dp starts a drag. Later MOVEs follow the finger within [0, 75% of the width],
         * and UP snaps the row open or shut. Every event is reported as handled.
         */
        @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                return false;
            }

            final int action = MotionEventCompat.getActionMasked(ev);
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    if (_isDragging || mActivePointerId != INVALID_POINTER_ID) {
                        return false;
                    }

                    final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                    final float x = MotionEventCompat.getX(ev, pointerIndex);
                    // Remember where we started (for dragging)
                    mLastTouchX = x;
                    // Save the ID of this pointer (for dragging)
                    mActivePointerId = MotionEventCompat.getPointerId(ev, 0);

                    _isDragging = false;
                }
                break;
                case MotionEvent.ACTION_UP: {
                    if (_isDragging) {
                        // Example with width 1000: the limit is 200 and the open position is 750.
                        // Dragging right from 0 to 250 crosses the limit and opens the row at 750,
                        // while stopping at 150 snaps it back to 0. Dragging left from 750 to 500
                        // closes it, but stopping at 650 reopens it to 750.
                        float dragDelta = v.getX() - _dragStart;
                        if (Math.abs(dragDelta) < FLOATING_POINT_TOLERENCE) {
                        } else {
                            int width = Globals.getScreenWidth(getActivity());
                            Boolean crossLimit = Math.abs(dragDelta) >= width
                                    * WIDTH_PERCENT_DRAG_LIMIT;
                            Boolean dragRight = dragDelta > 0;
                            float animateTo = 0;
                            if (crossLimit) {
                                animateTo = dragRight ? width * WIDTH_PERCENT_MOVE_TO : 0;
                            } else {
                                animateTo = dragRight ? 0 : width * WIDTH_PERCENT_MOVE_TO;
                            }

                            // Only a row animating to an open position is remembered as the open
                            // one.
                            if (animateTo > 0) {
                                _previousOpenTarget = v;
                            } else {
                                _previousOpenTarget = null;
                            }
                            animate(v, animateTo);
                        }
                    }
                    // Reset after every UP, including taps that never dragged, so the next DOWN is
                    // accepted.
                    _isDragging = false;
                    mActivePointerId = INVALID_POINTER_ID;
                }
                break;
                case MotionEvent.ACTION_CANCEL:
                    _isDragging = false;
                    mActivePointerId = INVALID_POINTER_ID;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // Find the index of the active pointer and fetch its
                    // position
                    final int pointerIndex = MotionEventCompat
                            .findPointerIndex(ev, mActivePointerId);
                    // x is relative to the row, which moves with the drag, so dx stays the
                    // finger's offset from its grab point. Adding it to getX keeps that spot under
                    // the finger.
                    final float x = MotionEventCompat.getX(ev, pointerIndex);

                    // Calculate the distance moved
                    final float dx = x - mLastTouchX;
                    if (_isDragging) {
                        int screenWidth = Globals.getScreenWidth(getActivity());
                        // Keep drag inside contrain
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        // For width 1000 the row's x is kept between 0 and 750.
                        float pos = Globals.CLAMP(0, screenWidth
                                * WIDTH_PERCENT_MOVE_TO, v.getX() + dx);
                        v.setX(pos);

                        // keep the row at full screen width while it is moved
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        lp.width = screenWidth;
                        v.setLayoutParams(lp);

                    } else if (Math.abs(dx) >= Globals.dptoPx(getActivity(),
                            5)) {
                        _isDragging = true;
                        _dragStart = v.getX();
                        // Starting to drag a different row closes the one that was open.
                        if (_previousOpenTarget != null && v != _previousOpenTarget) {
                            animate(_previousOpenTarget, 0);
                            _previousOpenTarget = null;
                        }
                    }
                }
                break;
                // When the tracked finger lifts during a multi-touch, tracking moves to the other
                // pointer: index 1 if pointer 0 left, otherwise index 0.
                case MotionEvent.ACTION_POINTER_UP: {
                    final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                    final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

                    if (pointerId == mActivePointerId) {
                        // This was our active pointer going up. Choose
                        // a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        mLastTouchX = MotionEventCompat.getX(ev, newPointerIndex);
                        mActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
                    }
                }
                break;
            }
            return true;
        }

        @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
        private void animate(final View v, float toX) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ObjectAnimator objectAnimatorButton = ObjectAnimator.ofFloat(v, "x", toX);
                objectAnimatorButton.setDuration(ANIM_SPEED);
                objectAnimatorButton.start();
            }
        }

        @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
        private void closeViewToDelete(){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if(_previousOpenTarget != null){
                    _previousOpenTarget.setX(0);
                    _previousOpenTarget = null;
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {


        }

        /**
         * Any scroll state change, including the start of a scroll, animates an open row shut.
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            if (_previousOpenTarget != null) {
                animate(_previousOpenTarget, 0);
                _previousOpenTarget = null;
            }

        }
    }

    /**
     * Shows the delete tooltip: on a small layout it is added into R.id.activity_content and
     * pushed on the back stack so Back removes it; otherwise it is shown as a dialog.
     */
    private void showDialog() {
        Boolean isSmallLayout = getResources().getBoolean(R.bool.small_layout);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FnFDeleteToolTipDialog newFragment = new FnFDeleteToolTipDialog();
        if (isSmallLayout) {
            // The device is using a small layout, so add the fragment to the content area
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            transaction.add(R.id.activity_content, newFragment).addToBackStack(null).commit();

        } else {
            // Otherwise show the fragment as a dialog
            newFragment.show(fragmentManager, "dialog");
        }
    }


    /**
     * Runs the add dialog's positive button in place of the default handler, so the dialog stays
     * open until the input passes the check.
     */
    class CustomListener implements View.OnClickListener {
        private final Dialog dialog;

        public CustomListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // Validate the entered number; dismiss the dialog only if it is fine
            EditText et = (EditText) dialog.findViewById(R.id.fnf_picker_control);
            String fnfSubno = null;
            // Requires the whole text to be 0, then a digit from 1 to 9, then 8 or 9 more digits,
            // which is 10 or 11 characters. "03001234567" passes; "3001234567" and "00123456789"
            // fail.
            Pattern p = Pattern.compile("^[0][1-9][0-9]{8,9}$");
            Matcher m = p.matcher(et.getText().toString());
            while (m.find()) {
                fnfSubno = m.group(0);
            }

            // Invalid input leaves the dialog open and shows a toast; valid input logs, starts the
            // add and dismisses the dialog.
            if (fnfSubno != null) {

                Bundle bundle = new Bundle();
                bundle.putInt(Globals.Param.FnF_Count, _adapter.getCount());
                ((DefaultActivity) getActivity())._firebaseAnalytics.logEvent(Globals.Event.FnF_Add_Requested, bundle);

                onFnFAddDialogClickedOK(fnfSubno);
                dialog.dismiss();
            } else {
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.subno_input_error), duration);
                toast.show();
            }

        }
    }


    /**
     * Queries PhoneLookup with the encoded number and takes the first row's id and display name.
     * Both fields stay null when the cursor is null or no contact matches.
     */
    private FnFData lookupContact(Context context, String number) {
        FnFData fnfData = new FnFData(null, null);
        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID};
        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(contactUri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                fnfData.ContactID = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                fnfData.ContactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
            cursor.close();
        }
        return fnfData;
    }

    /**
     * Pairs a contact name with its id; null fields mean no matching contact.
     */
    public class FnFData {
        public String ContactName;
        public String ContactID;

        public FnFData(String name, String id) {
            this.ContactName = name;
            this.ContactID = id;
        }
    }
}
