/*
 * Holds one data bundle row as strings (name, expiry and remaining value) and derives MB totals
 * from them for a usage breakdown. The constructor decides whether the expiry is a date or a total
 * size and parses the MB numbers once. get_BundleDetail then builds a new BundleDetail on every
 * call, using the CMS package fields when the expiry is a date. If set_bundleDetail has stored a
 * detail, that one is returned as it is.
 */
package com.obrivex.waridmobileapp;

import android.content.Context;

import java.util.ArrayList;

public class DataBundle
{
    //region Variables
    private String _name;
    private String _nameDesc;
    private String _expiry;
    private String _value;
    private boolean _expiryIsDate;
    private BundleDetail _bundleDetail;
    private int _totalData;
    private int _remainingData;
    //endregion

    //region Constructors
    public DataBundle(String name, String expiry, String value)
    {
        this(name, "", expiry, value);
    }

    public DataBundle(String name, String nameDesc, String expiry, String value) {
        _name = name;
        _nameDesc = nameDesc;
        _expiry = expiry;
        _value = value;
        // A '-' anywhere after the first character marks the expiry as a date; otherwise the
        // expiry is parsed as the total, e.g. "1024" gives 1024.
        _expiryIsDate = expiry.indexOf('-') > 0;
        if(!_expiryIsDate) {
            _totalData = validateAndProcess(expiry);
        }
        _remainingData = validateAndProcess(value);
    }

    /**
     * Leaves every field unset, so the getters return null and get_BundleDetail returns null
     * because the total is 0.
     */
    public DataBundle() {
    }
    //endregion

    //region Properties
    public String get_name()
    {
        return _name;
    }

    public String get_value() {
        return _value;
    }

    public String get_expiry() {
        return _expiry;
    }

    public String get_nameDesc()
    {
        return _nameDesc;
    }

    public BundleDetail get_BundleDetail(Context context) {
        BundleDetail bundleDetail;

        // A stored detail skips all the work below; computed details are not kept, so each call
        // without a stored one repeats the CMS lookup.
        if(_bundleDetail != null) {
            bundleDetail = _bundleDetail;
        }
        else {
            bundleDetail = new BundleDetail();

            bundleDetail.bundleName = _name;

            // _totalData is only set when the expiry holds the total; with a date, the total
            // comes from the package size.
            if(!_expiryIsDate) {
               bundleDetail.totalData = _totalData;
            }
            else {
                bundleDetail.totalData = _remainingData;
                PackageBase underlyingPackage = ResourceManager.CMSStoreHelper.getPackageWithID(context, "Data", _name);
                if(underlyingPackage != null) {
                    ArrayList<PackageField> packageFields = underlyingPackage.get_fields();
                    if (packageFields != null) {
                        try {
                            int total = _remainingData;
                            // The third field is read as the package size, e.g. "1.5 GB" becomes
                            // 1536 MB and "500 MB" becomes 500; any other suffix keeps the
                            // remaining amount as the total.
                            String val = packageFields.get(2).get_fieldValue();
                            if (val.endsWith(" GB")) {
                                float fTemp = Float.parseFloat(val.replace(" GB", ""));
                                total = (int) (1024 * fTemp);
                            } else if (val.endsWith(" MB")) {
                                total = Integer.parseInt(val.replace(" MB", ""));
                            }
                            // Example: remaining 1200 with a size of 500 steps through 500, 1000
                            // and 1500, so the total is 1500; a size of 0 skips the loop.
                            final int carryTotal = total;
                            // Round the total up to the next multiple covering the remaining data
                            while (carryTotal > 0 && _remainingData > total) {
                                total += carryTotal;
                            }
                            bundleDetail.totalData = total;
                        } catch (NumberFormatException nfe) {

                        }

                        // The shown name is replaced by the first package field, even when the
                        // size could not be parsed.
                        bundleDetail.bundleName = packageFields.get(0).get_fieldValue();
                    }
                } else {
                    try {
                        // With no CMS package, a numeric expiry is the size in MB (the fractional
                        // part dropped); a date leaves the remaining amount.
                        int total = (int)Float.parseFloat(_expiry);
                        final int carryTotal = total;
                        while (carryTotal > 0 && _remainingData > total) {
                            total += carryTotal;
                        }
                        bundleDetail.totalData = total;
                    }
                    catch(NumberFormatException nfe) {

                    }
                }
            }

            // A total of 0 or less gives null, so callers must handle a missing breakdown.
            if(bundleDetail.totalData <= 0) {
                bundleDetail = null;
            }
            else {
                bundleDetail.remainingData = _remainingData;
                // E.g. total 1500 and remaining 1200 give 300 consumed; a non-date total below the
                // remaining amount gives a negative value.
                bundleDetail.consumedData = bundleDetail.totalData - bundleDetail.remainingData;
                bundleDetail.expiryDate = _expiryIsDate ? _expiry : "";
            }
        }

        return bundleDetail;
    }

    public void set_bundleDetail(BundleDetail bundleDetail) {
        _bundleDetail = bundleDetail;

        // Overwrites the display strings from the detail, e.g. remaining 300 gives value "300 MB";
        // the parsed MB counts and the date flag keep their old values.
        _name = bundleDetail.bundleName;
        _expiry = bundleDetail.expiryDate;
        _value = bundleDetail.remainingData + " MB";
    }
    //endregion

    //region Private Methods
    private int validateAndProcess(String value) {
        int resVal = 0;
        if(value != null) {
            try {
                // Strips a " MB" suffix and truncates, e.g. "512.7 MB" gives 512; null or
                // unparseable text gives 0.
                resVal = (int)Float.parseFloat(value.replace(" MB", ""));
            }
            catch (NumberFormatException nfe) {

            }
        }
        return resVal;
    }
    //endregion
}
