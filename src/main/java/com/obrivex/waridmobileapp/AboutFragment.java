/*
 * Shows the about screen: the layout is inflated in onCreateView, and onViewCreated then fills its
 * text view with the about string, which has the app's version name inserted, is rendered as HTML
 * through HtmlTagHandler, and has tappable links.
 */
package com.obrivex.waridmobileapp;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.about_screen_layout, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        Activity activity = getActivity();
        // Stays empty if the package lookup throws, so the about text still shows, only without a
        // version.
        String app_ver = "";
        try {
            app_ver = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) { }

        TextView tv = (TextView)v.findViewById(R.id.about_textview);
        String aboutText = getResources().getString(R.string.about_text);
        // The about string is a format pattern whose placeholder gets the version; Locale.ENGLISH
        // keeps the formatting the same whatever the device locale is.
        aboutText = String.format(Locale.ENGLISH, aboutText, app_ver);
        tv.setText(Html.fromHtml(aboutText, null, new HtmlTagHandler()));
        // Without LinkMovementMethod, links parsed from the HTML would show but would not react to
        // taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
