/*
 * Holds a prepaid account's subscriber type, package description, balance, current SMS bundle and
 * its 2G and 4G data bundle lists, exactly as given to the constructor. Only the SMS bundle getter
 * transforms its value; the other getters return their fields unchanged.
 */
package com.obrivex.waridmobileapp;

import java.util.ArrayList;

public class PrepaidAccountInfo {
    private String _subscriberType;
    private ArrayList<DataBundle> _data2G;
    private ArrayList<DataBundle> _data4G;
    private String _currentSmsBundle;
    private String _currentPackageDesc;
    private String _accountBalance;



    public PrepaidAccountInfo(String subscriberType, ArrayList<DataBundle> data2G, ArrayList<DataBundle> data4G, String currentPackageDesc, String accountBalance, String currentSmsBundle) {
        _subscriberType = subscriberType;
        // The bundle lists are kept by reference, so the caller and this object share them.
        _data2G = data2G;
        _data4G = data4G;
        _currentPackageDesc = currentPackageDesc;
        _accountBalance = accountBalance;
        _currentSmsBundle = currentSmsBundle;
    }

    public String get_subscriberType() {
        return _subscriberType;
    }

    public ArrayList<DataBundle> get_data2G() {
        return _data2G;
    }

    public ArrayList<DataBundle> get_data4G() {
        return _data4G;
    }

    public String get_currentPackageDesc() {
        return _currentPackageDesc;
    }

    public String get_accountBalance() {
        return _accountBalance;
    }

    public String get_currentSmsBundleID() {
        // An empty string or the text "null" becomes "SMSOFF", so callers always get a non-empty
        // id. For example, "" gives "SMSOFF" and "abc" gives "abc". A null field throws
        // NullPointerException on the first equals call.
        return (!_currentSmsBundle.equals("") && !_currentSmsBundle.equals("null")) ? _currentSmsBundle : "SMSOFF";
    }
}
