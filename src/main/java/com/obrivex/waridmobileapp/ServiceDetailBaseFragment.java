/*
 * Shows a service's title, description and HTML long description, and leaves an empty control area
 * for subclasses to fill. The Service arrives in the arguments under SERVICE_OBJECT, is saved
 * under the same key, and is read back in onViewCreated when state is restored. The fragment is
 * retained across configuration changes, and pressing OK on an info dialog finishes the host
 * activity.
 */
package com.obrivex.waridmobileapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ServiceDetailBaseFragment extends Fragment implements InfoDialogFragment.IInfoDialogListener {
    protected Service _service;
    protected View _view;
    protected ViewGroup _controlAreaContainer;
    /**
     * Set by subclasses while a runtime permission request is pending, so they handle only the
     * results they asked for.
     */
    protected boolean _isRequestingPermission;

    public ServiceDetailBaseFragment() {
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            _service = args.getParcelable("SERVICE_OBJECT");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so _service, across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("SERVICE_OBJECT", _service);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.service_detail_base_layout, container, false);
        // Subclasses add their control views into this container after this method returns.
        _controlAreaContainer = (ViewGroup)_view.findViewById(R.id.center_bottom_container);
        return _view;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            _service = savedInstanceState.getParcelable("SERVICE_OBJECT");
        }

        TextView tv = (TextView)v.findViewById(R.id.servicedetailtitle);
        tv.setText(_service.title());
        tv = (TextView)v.findViewById(R.id.servicedetaildesc);
        tv.setText(_service.desc());
        tv = (TextView)v.findViewById(R.id.termsandconditions);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // The long description is HTML rendered with a custom tag handler; LinkMovementMethod
        // makes its links clickable.
        tv.setText(Html.fromHtml(_service.get_longDesc(), null, new HtmlTagHandler()));
    }

    @Override
    public void onInfoDialogClickedOK(String tag) {
        getActivity().finish();
    }
}
