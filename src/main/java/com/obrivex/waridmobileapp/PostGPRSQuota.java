/*
 * Holds a postpaid account's free data and SMS allowances as strings and derives the remaining
 * amounts on request. The constructor turns the literal text "null" into "0" for each value. The
 * data getters append an " MB" unit. The remaining-quota methods parse the stored strings, so data
 * values must parse as floats and SMS values as integers, or a NumberFormatException is thrown.
 */
package com.obrivex.waridmobileapp;

import java.util.Locale;

public class PostGPRSQuota {
    private String _totalFreeGPRS;
    private String _usedFreeGPRS;
    private String _totalFreeSMS;
    private String _usedFreeSMS;

    public PostGPRSQuota(String tGPRS, String uGPRS, String tSMS, String uSMS) {
        // A null argument throws NullPointerException here. Only the four-letter text "null" is
        // mapped to "0".
        _totalFreeGPRS = tGPRS.equals("null") ? "0" : tGPRS;
        _usedFreeGPRS = uGPRS.equals("null") ? "0" : uGPRS;
        _totalFreeSMS = tSMS.equals("null") ? "0" : tSMS;
        _usedFreeSMS = uSMS.equals("null") ? "0" : uSMS;
    }

    public String get_totalFreeGPRS() {
        return _totalFreeGPRS + " MB";
    }

    public String get_usedFreeGPRS() {
        return _usedFreeGPRS + " MB";
    }

    public String get_totalFreeSMS() {
        return _totalFreeSMS;
    }

    public String get_usedFreeSMS() {
        return _usedFreeSMS;
    }

    public String get_remainingFreeGPRS() {
        // Example: total "1024" and used "100.5" give "923.50 MB". Locale.ENGLISH keeps the
        // decimal separator a dot.
        return String.format(Locale.ENGLISH, "%.2f MB", Float.parseFloat(_totalFreeGPRS) - Float.parseFloat(_usedFreeGPRS));
    }

    public String get_remainingFreeSMS() {
        // Example: total "500" and used "120" give "380". Usage above the total yields a negative
        // number.
        return String.valueOf(Integer.parseInt(_totalFreeSMS) - Integer.parseInt(_usedFreeSMS));
    }
}
