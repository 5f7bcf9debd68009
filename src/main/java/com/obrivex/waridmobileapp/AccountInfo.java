/*
 * Holds one subscriber's account data as a value object: the package ID, subscriber number,
 * connection date, subscriber type, prepaid details and shared LTE bundle are set once by the
 * constructor and only read afterwards, since no setters exist.
 */
package com.obrivex.waridmobileapp;

public class AccountInfo
{
    private String _packageID;

    private String _subno;

    private String _connDate;

    private String _subtype;

    private PrepaidAccountInfo _prepaidInfo;

    private LTESharedBundle _sharedBundleInfo;

    /**
     * Stores each argument as given, with no checks or copies, so null arguments come back as null
     * from the getters.
     */
    public AccountInfo(String pkg, String subno, String connDate, String subtype, PrepaidAccountInfo prepaidInfo, LTESharedBundle sharedBundleInfo)
    {
        _packageID = pkg;
        _subno = subno;
        _connDate = connDate;
        _subtype = subtype;
        _prepaidInfo = prepaidInfo;
        _sharedBundleInfo = sharedBundleInfo;
    }

    public PrepaidAccountInfo get_prepaidInfo()
    {
        return _prepaidInfo;
    }

    public String get_packageID()
    {
        return _packageID;
    }

    public String get_subno()
    {
        return _subno;
    }

    public String get_connDate()
    {
        return _connDate;
    }

    public String get_subtype()
    {
        return _subtype;
    }

    public LTESharedBundle get_sharedBundleInfo() { return _sharedBundleInfo; }
}
