/*
 * Holds one prepaid balance snapshot: the subscriber number, the remaining balance and the
 * remaining SMS as strings, plus lists of 2G and 4G data bundles. Each value is set once in the
 * constructor and returned unchanged by its getter.
 */
package com.obrivex.waridmobileapp;

import java.util.ArrayList;

public class PreBalInfo {
    private String _remBal;
    private String _remSMS;
    private String _subno;
    private ArrayList<DataBundle> _data2G;
    private ArrayList<DataBundle> _data4G;


    public PreBalInfo(String subno, String remBal, ArrayList<DataBundle> data2G, ArrayList<DataBundle> data4G, String remSMS) {
        _subno = subno;
        _remBal = remBal;
        // The list references are stored as passed, so later changes made through the caller's
        // list or a getter's result show up here.
        _data4G = data4G;
        _data2G = data2G;
        _remSMS = remSMS;

    }

    public String get_subno() {
        return _subno;
    }

    public String get_remBal() {
        return _remBal;
    }

    public ArrayList<DataBundle> get_data2G() {
        return _data2G;
    }

    public ArrayList<DataBundle> get_data4G() {
        return _data4G;
    }

    public String get_remSMS() {
        return _remSMS;
    }
}
