/*
 * Shows a screen for picking a shared data bundle on a rotary selector, activating or deactivating
 * it, and adding or removing numbers in two child slots. onViewCreated builds one row map per
 * package, pads the rows to at least four, moves the preselected package into place, wires the
 * buttons, and starts an account-details fetch behind a progress dialog. Remote tasks report back
 * through the listener callbacks on this fragment, which refresh the current bundles, the package
 * details and the child slots; a successful switch starts a fresh fetch. The latest task is kept
 * in _asyncService so the back key and onDestroy can cancel it, and the single progress dialog mPd
 * is reshown for each call.
 */
package com.obrivex.waridmobileapp;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ApiUtils;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.obrivex.waridmobileapp.remoteservices.GetAccountDetails;
import com.obrivex.waridmobileapp.remoteservices.SharedBundleChildrenManager;
import com.obrivex.waridmobileapp.remoteservices.SwitchSharedBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PackageSharedDataFragment extends Fragment implements InfoDialogFragment.IInfoDialogListener,
        GetAccountDetails.IGetAccountDetailsListener, SwitchSharedBundle.ISwitchSharedBundleListener,
        SharedBundleChildrenManager.ISharedBundleChildrenManagerListener, DialogInterface.OnKeyListener,
        OnShowcaseEventListener, android.view.View.OnClickListener {
    public static final String TAG = "PACKAGE_SHARED_DATA_FRAG";
    /**
     * Package type from the arguments, or -1 when no arguments were given; used for the CMS store
     * lookup when no item ids resolve.
     */
    private int _pkgType;
    private ArrayList<PackageBase> _dataPackages;
    /**
     * Activation id of the package to show first; it is saved and restored with the instance
     * state.
     */
    private String _selectedPkgId;

    private RotarySelector _rs;
    /**
     * Item ids to resolve; when they resolve to a non-null array, that array replaces the
     * type-based package list.
     */
    private String[] _subcodes;
    private DataPackageListAdapter _packagesAdapter;

    private ArrayList<PackageField> _packageFields;
    private SelectionCardAdapter _adapter;
    /**
     * Rotary rows in display order, each a map with topText, bottomText, icon and id keys. A row's
     * index is its rotary position, and padded rows may repeat an id.
     */
    List<HashMap<String, String>> _dataMap;


    private AdvancedPackageDetailAdapter _pkgAdapter;
    private SelectButtonAltListener _selectButtonAltListener;

    /**
     * Left slot at index 0, right slot at index 1; a slot's text is its child number, and empty
     * text marks a free slot.
     */
    TextView[] _bundleChild;
    ArrayList<DataBundle> _dataBundles;
    private SelectButtonListener _selectButtonListener;
    /**
     * Slot tapped last; kept because the permission answer arrives later and proceedWithAction
     * reads it then.
     */
    private View _v;
    /**
     * Set only when this fragment asks for a permission, so a permission result is handled only
     * after such a request.
     */
    private boolean _isPermissionRequested;

    /**
     * Created once per view in onViewCreated and reshown by each later remote call; hideWaitBar
     * dismisses it.
     */
    private ProgressDialog mPd = null;
    /**
     * Each new remote call overwrites this, so only the latest task can be cancelled by the back
     * key or onDestroy.
     */
    protected AsyncTask<?,?,?> _asyncService;
    private ShowcaseView showcaseView;
    private final ApiUtils apiUtils = new ApiUtils();
    /**
     * Counts clicks on the coach mark button: 0 moves the showcase to the right slot, 1 hides it,
     * and later clicks do nothing.
     */
    private int counter = 0;


    @Override
    public void setArguments(Bundle args) {
        if (args != null) {
            _pkgType = args.getInt("type");
            _selectedPkgId = args.getString("CMSSelectedPkgId");
            _subcodes = args.getStringArray("ITEM_IDS");
        } else {
            _pkgType  = -1;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_selectedPkgId != null) {
            outState.putString("CMSSelectedPkgId", _selectedPkgId);
        }
        outState.putStringArray("ITEM_IDS", _subcodes);
        outState.putInt("type", _pkgType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so the fields below keep their values; the
        // adapters are cleared for each new view (onViewCreated).
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved state takes precedence over the arguments; a missing "type" key reads as 0, and
        // missing string keys read as null.
        if (savedInstanceState != null) {
            _pkgType = savedInstanceState.getInt("type");
            _selectedPkgId = savedInstanceState.getString("CMSSelectedPkgId");
            _subcodes = savedInstanceState.getStringArray("ITEM_IDS");
        }
        View v =  inflater.inflate(R.layout.package_switch_shared_data_layout, container, false);
        // Hide the secondary title bar when the host already shows sliding tabs
        View tabBar = container.getRootView().findViewById(R.id.sliding_tabs);
        if (tabBar != null)  {
            v.findViewById(R.id.secondary_title_bar).setVisibility(View.GONE);
        }
        return v;
    }


    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        final Activity activity = getActivity();

        // Resolves the given item ids first and keeps only the PackageBase items, dropping any
        // others.
        if ((_subcodes != null) && (_subcodes.length > 0)) {
            IUnitItem[] items = ResourceManager.CMSStoreHelper.getUnitItems(activity, _subcodes);
            if (items != null) {
                _dataPackages = new ArrayList<>();
                for (IUnitItem item: items) {
                    if (item instanceof PackageBase) {
                        _dataPackages.add((PackageBase)item);
                    }
                }
            }
        }
        // Uses the type-based list only when no ids resolved. If items came back but none was a
        // PackageBase, the list is empty rather than null, so the error dialog below is shown.
        // Because the instance is retained, a list from an earlier view is kept when no ids are
        // present.
        if (_dataPackages == null) {
            _dataPackages = ResourceManager.CMSStoreHelper.getDataPackageListFromCMSStore(getActivity(), _pkgType);
        }

        // Rows and adapters are rebuilt for every view, so each new view gets adapters bound to
        // its own widgets.
        _dataMap = new ArrayList<>();
        _packageFields = new ArrayList<>();
        _packagesAdapter = null;
        _adapter = null;
        _pkgAdapter = null;
        // When there is no package, this shows an error dialog and returns before any button is
        // wired and before any fetch starts.
        if ((_dataPackages == null) || (_dataPackages.size() <= 0)) {
            String errMsg = getString(R.string.no_compatible_bundles_found);
            InfoDialogFragment dg = new InfoDialogFragment();
            dg.setArguments(R.string.error_title, errMsg, getTag());
            dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(),errMsg);
            return;
        }
        // One row per package, with a blank bottom text and the same icon. The id is the
        // activation id used for lookups and server calls.
        for (PackageBase item: _dataPackages) {
            HashMap<String, String> map = new HashMap<>();
            map.put("topText", item.get_title());
            map.put("bottomText", "");
            map.put("icon", String.valueOf(R.drawable.card_data));
            map.put("id", item.get_actId());
            _dataMap.add(map);
        }
        extendList();

        // Collections.rotate moves the element at i to (i + distance) mod size, so the selected
        // row always lands at index 1. Example: with 5 rows and the match at index 3, the distance
        // is -2 and the row moves to 1. When no row matches, indexOf(null) returns -1 and nothing
        // moves.
        if ((_selectedPkgId != null) && (_dataMap.size() > 0)) {
            Map<String, String> pkg = findMapItemWithActId(_dataMap, _selectedPkgId);
            int idx = _dataMap.indexOf(pkg);
            if (idx >= 0) {
                Collections.rotate(_dataMap, 1 - idx);
            }
        }
        // subType must not be null, since equals is called on it below.
        String subType = PersistentData.getDataField(getActivity(), "subtype");
        _rs = (RotarySelector)activity.findViewById(R.id.rotary_selector);
        _rs.setOnItemSelectedListener(new RotaryItemSelectedListener());

        _selectButtonListener = new SelectButtonListener();
        _selectButtonAltListener = new SelectButtonAltListener();
        Button btnSelect = (Button)activity.findViewById(R.id.select_btn);
        if (subType.equals("POST")) {
            btnSelect.setText(R.string.post_data_bundle_activate_button_text);
        }
        // The first listener follows the row selected now: an id of "DEACT" gets the deactivation
        // confirmation, and any other id gets the activation flow.
        btnSelect.setOnClickListener(_dataMap.get(_rs.getSelectedItemPosition()).get("id").equals("DEACT")
                ? _selectButtonAltListener : _selectButtonListener);

        Button btnBack= (Button)activity.findViewById(R.id.back_btn);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // Both slots get their own instance of the same listener, which records which slot was
        // tapped.
        _bundleChild = new TextView[]{(TextView) activity.findViewById(R.id.left_bundle_child),
                (TextView) activity.findViewById(R.id.right_bundle_child)};
        _bundleChild[0].setOnClickListener(new SharedBundleChildClickListener());
        _bundleChild[1].setOnClickListener(new SharedBundleChildClickListener());

        TextView termsText = (TextView) activity.findViewById(R.id.terms_text);
        if (subType.equals("PREP")) {
            termsText.setText(R.string.pre_package_switch_terms);
        } else {
            termsText.setText(R.string.post_package_switch_terms);
        }
        // The progress dialog is indeterminate and not cancelable, and uses a custom layout. This
        // fragment is its key listener, so the back key cancels the running task.
        mPd = ProgressDialog.show(activity, null, null, true, false);
        mPd.setContentView(R.layout.progressbarmain);
        mPd.setOnKeyListener(this);

        // The result arrives at onGetAccountDetailsSuccess or onGetAccountDetailsError.
        String token = PersistentData.getDataField(getActivity(), "token");
        GetAccountDetails remoteTask = new GetAccountDetails(this);
        _asyncService = remoteTask;
        remoteTask.execute(token);
    }

    /**
     * Linear search on the "id" key that returns the first match, or null when nothing matches.
     * Every row must have a non-null id.
     */
    private Map<String, String> findMapItemWithActId(List<? extends HashMap<String, String>> list, String actId) {
        Map<String, String> item = null;
        for (Map<String, String> pkg: list) {
            String id = pkg.get("id");
            if (id.equals(actId)) {
                item = pkg;
                break;
            }
        }
        return item;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void hideWaitBar() {
        if (mPd != null) {
            mPd.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // The field is cleared only when cancel succeeds, and the progress dialog is dismissed
        // only while it is showing.
        super.onDestroy();
        if (_asyncService != null) {
            if (_asyncService.cancel(true)) {
                _asyncService = null;
            }
        }
        if ((mPd != null) && (mPd.isShowing())) {
            mPd.dismiss();
        }
    }

    @Override
    public void onGetAccountDetailsSuccess(AccountInfo accInfo) {
        hideWaitBar();
        Activity activity = getActivity();
        String subType = PersistentData.getDataField(getActivity(), "subtype");
        View container = activity.findViewById(R.id.package_data_container);
        container.setVisibility(View.VISIBLE);
        if (subType.equals("PREP")) {
            _dataBundles = accInfo.get_sharedBundleInfo().get_dataBundles();
            // A new adapter is created only for a non-empty list. Once an adapter exists, it is
            // refilled even from an empty list so that old entries disappear. The header is added
            // once because the adapter is created once per view.
            if ((_dataBundles != null) && (_dataBundles.size() > 0 || _packagesAdapter != null)) {
                if (_packagesAdapter == null) {
                    ListView list = (ListView) activity.findViewById(R.id.current_pkg_detail_list);
                    LayoutInflater inflater = activity.getLayoutInflater();
                    View headerView = inflater.inflate(R.layout.data_package_list_header_layout, list, false);
                    TextView hView = (TextView) headerView.findViewById(R.id.data_package_title);
                    hView.setText(R.string.current_lte_shared_pkgs);
                    hView.setTextSize(14);
                    list.addHeaderView(hView);
                    _packagesAdapter = new DataPackageListAdapter(activity, R.layout.curr_package_list_item_layout,
                            _dataBundles, true, true);
                    list.setAdapter(_packagesAdapter);
                } else {
                    _packagesAdapter.clear();
                    for (DataBundle item: _dataBundles) {
                        _packagesAdapter.add(item);
                    }
                    _packagesAdapter.notifyDataSetChanged();
                }
            }
        } else {
            activity.findViewById(R.id.current_new_pkg_separator).setVisibility(View.GONE);
        }

        // Created only on the first fetch of a view; the refetch after a switch reuses it,
        // together with the current selection.
        if (_adapter == null) {
            Resources res = getResources();
            float cardWidth = res.getDimension(R.dimen.rotary_card_width);
            float cardHeight = res.getDimension(R.dimen.rotary_card_height);
            // Dimensions come back as float pixels and are truncated to int for the card size.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) cardWidth, (int) cardHeight);
            _adapter = new SelectionCardAdapter(getActivity(), _dataMap, R.layout.custom_selector_panel,
                    new String[] { "topText", "bottomText", "icon" }, new int[] { R.id.text_top, R.id.text_bottom,
                    R.id.card_icon }, params);
            _rs.setAdapter(_adapter);
        }

        String id = _dataMap.get(_rs.getSelectedItemPosition()).get("id");
        updateNewPackageDetail(id, subType);
        addChildrenToViews(accInfo.get_sharedBundleInfo().get_children());

        // The coach mark needs Honeycomb or later. The preference defaults to true and is set to
        // false right after the coach mark is shown, so it appears once per install; commit writes
        // synchronously.
        if (apiUtils.isCompatWithHoneycomb()) {
            // Show the coach mark only once
            SharedPreferences sp = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
            if (sp.getBoolean("sharedBundleToolTip", true)) {
                setupShowcaseView();
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("sharedBundleToolTip", false);
                editor.commit();
            }
        }
    }


    @Override
    public void onGetAccountDetailsError(String errMsg) {
        hideWaitBar();
        InfoDialogFragment dg = new InfoDialogFragment();
        dg.setArguments(R.string.error_title, errMsg, getTag());
        dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(),errMsg);
    }

    @Override
    public void onSwitchSharedBundleSuccess(String[] result) {
        String token = PersistentData.getDataField(getActivity(), "token");
        GetAccountDetails remoteTask = new GetAccountDetails(this);
        _asyncService = remoteTask;
        remoteTask.execute(token);
        String msg;
        if (result[2].equals("D")) {
            msg = getResources().getString(R.string.shared_data_pkgs_deactivated);
        } else {
            msg = getResources().getString(R.string.data_package_switch_ok);
        }
        Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void onSwitchSharedBundleError(String errMsg) {
        hideWaitBar();
        String tag = "OK_DIAG";
        if (errMsg.indexOf("401") == 0) {
            tag = errMsg;
        }
        InfoDialogFragment dg = new InfoDialogFragment();
        dg.setArguments(R.string.error_title, errMsg, getTag());
        dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(),tag);
    }

    /**
     * Reshows the wait bar and sends token, own number, child number, "Add" and subtype. The
     * sender slot comes back in the success callback.
     */
    private void onChildAddDialogClickedOK(String childSubno, View sender) {
        mPd.show();
        String token = PersistentData.getDataField(getActivity(), "token");
        String subno = PersistentData.getDataField(getActivity(), "phone");
        String subType = PersistentData.getDataField(getActivity(), "subtype");
        SharedBundleChildrenManager  remoteTask = new SharedBundleChildrenManager(this, sender);
        _asyncService = remoteTask;
        remoteTask.execute(token, subno, childSubno, "Add", subType);
    }

    @Override
    public void onSharedBundleChildrenManagerSuccess(String command, ArrayList<String> childList, View sender) {
        hideWaitBar();
        TextView tv = (TextView) sender;
        int msgID = -1;
        if (command.equals("Add")) {
            msgID = R.string.shared_data_child_added;
            tv.setText(childList.get(0));
        } else if (command.equals("Del")) {
            msgID = R.string.shared_data_child_removed;
            tv.setText("");
        }
        if (msgID > 0) {
            Toast toast = Toast.makeText(getActivity(), msgID, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public void onSharedBundleChildrenManagerError(String errMsg) {
        hideWaitBar();
        String tag = "OK_DIAG";
        if (errMsg.indexOf("401") == 0) {
            tag = errMsg;
        }
        InfoDialogFragment dg = new InfoDialogFragment();
        dg.setArguments(R.string.error_title, errMsg, getTag());
        dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(),tag);
    }

    @Override
    public void onInfoDialogClickedOK(String errMsg) {
        if (errMsg.indexOf("401") == 0) {
            Intent intent =  new Intent(getActivity(), HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("EXIT", true);
            startActivity(intent);
        } else if (!errMsg.equals("OK_DIAG")){
            getActivity().finish();
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean isKeyHandled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (_asyncService != null) {
                if (_asyncService.cancel(true)) {
                    getActivity().finish();
                }
            }
            isKeyHandled = true;
        }
        return isKeyHandled;
    }

    /**
     * Fills the slots in order, left then right, and empties the rest. A null list leaves the
     * current texts untouched.
     */
    private void addChildrenToViews(ArrayList<String> children) {
        if (children != null) {
            _bundleChild[0].setText("");
            _bundleChild[1].setText("");
            if (children.size() > 0) {
                int idx = 0;
                for (String child: children) {
                    _bundleChild[idx++].setText(child);
                }
            }
        }
    }

    /**
     * Copies the fields of the package into _packageFields, the list the details adapter holds, so
     * notifyDataSetChanged shows the new content. The id must match a package; padded duplicate
     * rows share ids and resolve to the same package.
     */
    private void updateNewPackageDetail(String id, String subType) {
        Activity activity = getActivity();
        PackageBase pkgDetail = ResourceManager.CMSStoreHelper.findItemWithActId(_dataPackages, id);
        ArrayList<PackageField> packageFields = pkgDetail.get_fields();
        if (packageFields != null) {
            ListView lv = (ListView) activity.findViewById(R.id.pkg_detail_list);
            _packageFields.clear();
            for (PackageField item : packageFields) {
                _packageFields.add(item);
            }
            if (_pkgAdapter == null) {
                _pkgAdapter = new AdvancedPackageDetailAdapter(
                        getActivity(), R.layout.package_detail_item_layout, _packageFields);
                lv.setAdapter(_pkgAdapter);
            } else {
                _pkgAdapter.notifyDataSetChanged();
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (_isPermissionRequested) {
            _isPermissionRequested = false;
            switch (requestCode) {
                case 70:
                    if ((grantResults.length > 0) &&	// Checking the first element of the grantResults array
                            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        proceedWithAction();
                    } else {
                        InfoDialogFragment dg = new InfoDialogFragment();
                        dg.setArguments(R.string.permission_denied, getResources().getString(R.string
                                .permission_denied_read_contacts), getTag());
                        dg.showAllowingStateLoss(getActivity().getSupportFragmentManager(),"info_dg");
                    }
                    break;
            }
        }
	}

    /**
     * Hides the coach mark first. An empty slot opens the add dialog after a delay, and an
     * occupied slot asks to remove its number.
     */
    private void proceedWithAction() {
        if (showcaseView != null && showcaseView.isShowing()) {
            showcaseView.hide();
        }
        TextView tv = (TextView) _v;
        final String childNumber = tv.getText().toString();
        if (childNumber.equals("")) {
            // The Handler is bound to the current thread's looper, so the dialog is built on that
            // thread 200 ms later.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
            public void run()
            {
            FnFAddDialog dg = new FnFAddDialog();
            Bundle args = new Bundle();
            args.putInt("DIALOG_TITLE", R.string.shared_data_child_add_title);
            args.putInt("DIALOG_HINT", R.string.shared_data_child_add_hint);
            args.putInt("DIALOG_POSITIVE_BUTTON", R.string.shared_data_child_add_positive_button);
            args.putInt("DIALOG_INSTRUCTIONS", R.string.shared_data_child_add_instructions);
            dg.setArguments(args);
            dg.show(getActivity().getSupportFragmentManager(), "CHILD_ADD_DIALOG");
            // Running pending transactions creates the dialog fragment now, so getDialog returns
            // its AlertDialog. Replacing the positive button's listener after show keeps the
            // dialog open when validation fails, because ChildNumberAddedListener dismisses it
            // only on a valid number.
            getActivity().getSupportFragmentManager().executePendingTransactions();

            AlertDialog dialog = (AlertDialog) dg.getDialog();
            Button addChildBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            addChildBtn.setOnClickListener(new ChildNumberAddedListener(dialog, _v));
            }}, 200L);

        } else {
            // Yes sends "Del" with the number currently in the slot; cancel does nothing.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.shared_data_child_remove_title);
            builder.setMessage(getResources().getString(R.string.shared_data_child_remove_msg));
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mPd.show();
                    String token = PersistentData.getDataField(getActivity(), "token");
                    String subno = PersistentData.getDataField(getActivity(), "phone");
                    String subType = PersistentData.getDataField(getActivity(), "subtype");
                    SharedBundleChildrenManager remoteTask = new SharedBundleChildrenManager(PackageSharedDataFragment.this,_v);
                    _asyncService = remoteTask;
                    remoteTask.execute(token, subno, childNumber, "Del", subType);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {}
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * View.setAlpha exists from Honeycomb on, so on older versions this does nothing.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setAlpha(float alpha, View... views) {
        if (apiUtils.isCompatWithHoneycomb()) {
            for (View view: views) {
                view.setAlpha(alpha);
            }
        }
    }

    /**
     * The first target is the left slot. This fragment is both the event listener and the click
     * listener, so button clicks reach onClick and advance counter.
     */
    private void setupShowcaseView() {
        final Activity activity = getActivity();
        View targetView = activity.findViewById(R.id.left_bundle_child);
        showcaseView = new ShowcaseView.Builder(activity)
                .setTarget(new ViewTarget(targetView))
                .setContentTitle(R.string.shared_bundle_child_add_help_title)
                .setContentText(R.string.shared_bundle_child_add_help_msg)
                .setShowcaseEventListener(this)
                .setOnClickListener(this)
                .setStyle(R.style.CustomShowcaseTheme2)
                .build();
        showcaseView.setButtonText(getString(R.string.next));
    }

    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {
        final Activity activity = getActivity();
        View v1 = activity.findViewById(R.id.selector_panel);
        View v2 = activity.findViewById(R.id.buttons_panel);
        View v3 = activity.findViewById(R.id.title_bar);
        View v4 = activity.findViewById(R.id.secondary_title_bar);
        setAlpha(1f,  v1, v2, v3, v4);
    }

    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {
        final Activity activity = getActivity();
        View v1 = activity.findViewById(R.id.selector_panel);
        View v2 = activity.findViewById(R.id.buttons_panel);
        View v3 = activity.findViewById(R.id.title_bar);
        View v4 = activity.findViewById(R.id.secondary_title_bar);
        setAlpha(0.2f,  v1, v2, v3, v4);
    }

    @Override
    public void onClick(View v) {
        switch (counter) {
            case 0:
                showcaseView.setShowcase(new ViewTarget(getActivity().findViewById(R.id.right_bundle_child)), true);
                showcaseView.setContentText(getString(R.string.shared_bundle_child_add_help_msg2));
                showcaseView.setButtonText(getString(R.string.got_it));
                break;
            case 1:
                showcaseView.hide();
                break;
        }
        counter++;
    }

    //Purpose is that try to make a minimum number of items displayed on rotator as 4
    private void extendList() {
        // Copies rows round-robin while fewer than four exist, keeping each copy's title and id.
        // Example: 3 rows gives one copy of row 0; 1 row gives three copies of row 0. size is
        // never 0 here, because onViewCreated returns first on an empty list.
        int size = _dataMap.size();
        for (int idx =  size; idx < 4; idx++) {
            HashMap<String, String> map = new HashMap<>();
            HashMap<String, String> rMap = _dataMap.get(idx % size);
            map.put("topText", rMap.get("topText"));
            map.put("bottomText", "");
            map.put("icon", String.valueOf(R.drawable.card_data));
            map.put("id", rMap.get("id"));
            _dataMap.add(map);
        }
    }

    /**
     * Stores the tapped slot, then either asks for READ_CONTACTS with code 70 or proceeds at once
     * when the permission is already granted.
     */
    class SharedBundleChildClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            _v = v;
            String permission = Manifest.permission.READ_CONTACTS;
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                _isPermissionRequested = true;
                ActivityCompat.requestPermissions(getActivity(), new String[]{permission},
                        70);
            } else {
                proceedWithAction();
            }
        }
    }

    /**
     * Postpaid gets only a notice whose OK dismisses it, with no server call. Otherwise a
     * confirmation names the selected title, and yes sends the selected id with mode "A". The
     * selected position is read again when yes is clicked.
     */
    class SelectButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String subType = PersistentData.getDataField(getActivity(), "subtype");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.data_pkg_switch_warning_title);
            if (subType.equals("POST")) {
                builder.setMessage(R.string.lte_postpaid_activation_text);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

            } else {
                builder.setMessage(getResources().getString(R.string.data_pkg_switch_warning_msg_prefix) + " " +
                        _dataMap.get(_rs.getSelectedItemPosition()).get("topText") + " " +
                        getResources().getString(R.string.data_pkg_switch_warning_msg_postfix));
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mPd.show();
                        String token = PersistentData.getDataField(getActivity(), "token");
                        String subno = PersistentData.getDataField(getActivity(), "phone");
                        SwitchSharedBundle remoteTask = new SwitchSharedBundle(PackageSharedDataFragment.this);
                        _asyncService = remoteTask;
                        remoteTask.execute(token, subno,
                                _dataMap.get(_rs.getSelectedItemPosition()).get("id"), "A");
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
            }
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Confirms deactivation; yes sends the selected row's id with mode "D" and reshows the wait
     * bar.
     */
    class SelectButtonAltListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.shared_data_pkgs_deactivate_title);
            builder.setMessage(getResources().getString(R.string.shared_data_pkgs_deactivate));
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mPd.show();
                    String token = PersistentData.getDataField(getActivity(), "token");
                    String subno = PersistentData.getDataField(getActivity(), "phone");
                    SwitchSharedBundle remoteTask = new SwitchSharedBundle(PackageSharedDataFragment.this);
                    _asyncService = remoteTask;
                    remoteTask.execute(token, subno,
                            _dataMap.get(_rs.getSelectedItemPosition()).get("id"), "D");
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
    * Validates the phone number and dismisses the dialog when validation passes.
    */
    class ChildNumberAddedListener implements View.OnClickListener {
        private final Dialog dialog;
        private View _sender;

        public ChildNumberAddedListener(Dialog dialog, View sender) {
            this.dialog = dialog;
            _sender = sender;
        }


        @Override
        public void onClick(View v) {
            String fnfSubno = null;
            EditText et = (EditText) dialog.findViewById(R.id.fnf_picker_control);
            String subno = et.getText().toString();
            // Matches a 3 followed by nine digits at the end of the input. Example: "03121234567"
            // yields "3121234567", while "3121234567x" or a shorter input yields null and shows
            // the toast.
            Pattern p = Pattern.compile("[3][0-9]{9}$");
            Matcher m = p.matcher(subno);
            while (m.find()) {
                fnfSubno = m.group(0);
            }
            if (fnfSubno != null) {
                onChildAddDialogClickedOK(fnfSubno, _sender);
                dialog.dismiss();
            } else {
                Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.subno_input_error), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * The position indexes _dataMap because the rotary adapter is built over it. Each selection
     * rebinds the select button by the "DEACT" id and refreshes the details.
     */
    class RotaryItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            final Activity activity = getActivity();
            String subType = PersistentData.getDataField(getActivity(), "subtype");
            String itemId = _dataMap.get(position).get("id");
            Button btnSelect = (Button) activity.findViewById(R.id.select_btn);
            if (itemId.equals("DEACT")) {
                btnSelect.setOnClickListener(_selectButtonAltListener);
            } else {
                btnSelect.setOnClickListener(_selectButtonListener);
            }
            updateNewPackageDetail(itemId, subType);
        }

        public void onNothingSelected(AdapterView<?> parent) {}
    }

}
