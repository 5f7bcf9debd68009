/*
 * Holds a subscriber number with on-net and off-net free-minute totals and usage. Each minute
 * value that arrives as the text "null" is stored as "0", while the subscriber number is kept as
 * given. Getters return the stored strings, and get_totalFreeMin parses the two totals as integers
 * and adds them.
 */
package com.obrivex.waridmobileapp;

public class PostVoiceQuota {
    private String _subno;
    private String _onNetTotalFreeMin;
    private String _onNetUsedFreeMin;
    private String _offNetTotalFreeMin;
    private String _offNetUsedFreeMin;

    public PostVoiceQuota(String subno, String onTotal, String onUsed, String offTotal, String offUsed) {
        _subno = subno;
        // A null argument throws NullPointerException, because equals is called on it.
        _onNetTotalFreeMin = onTotal.equals("null") ? "0" : onTotal;
        _onNetUsedFreeMin = onUsed.equals("null") ? "0" : onUsed;
        _offNetTotalFreeMin = offTotal.equals("null") ? "0" : offTotal;
        _offNetUsedFreeMin = offUsed.equals("null") ? "0" : offUsed;
    }

    public String get_subno() {
        return _subno;
    }

    public String get_onNetTotalFreeMin() {
        return _onNetTotalFreeMin;
    }

    public String get_onNetUsedFreeMin() {
        return _onNetUsedFreeMin;
    }

    public String get_offNetTotalFreeMin() {
        return _offNetTotalFreeMin;
    }

    public String get_offNetUsedFreeMin() {
        return _offNetUsedFreeMin;
    }

    public String get_totalFreeMin() {
        // Example: on-net "300" and off-net "50" give "350". Used minutes are not subtracted, and
        // a non-integer value such as "12.5" throws NumberFormatException.
        return String.valueOf(Integer.parseInt(_onNetTotalFreeMin) + Integer.parseInt(_offNetTotalFreeMin));
    }
}
