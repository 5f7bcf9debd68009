/*
 * Keeps a list row's name, expiry and remaining-data text views for reuse.
 */
package com.obrivex.waridmobileapp;

import android.widget.TextView;

class DataBundleViewDetailHolder {
    TextView nameTextView;
    TextView expiryTextView;
    TextView remDatTextView;
}
