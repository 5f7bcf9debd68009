/*
 * Holds a bundle's name and expiry, with total, used and remaining data kept as whole numbers
 * parsed from strings.
 */
package com.obrivex.waridmobileapp;

public class BundleDetail {
	public String bundleName;
	public String expiryDate;
	
	public int totalData;
	public int consumedData;
	public int remainingData;

	public BundleDetail() {
		
	}
	
	public BundleDetail(String name, String expiry, String total, String used, String rem) {
		bundleName = name;
		expiryDate = (expiry == null || expiry.equals("null")) ? "" : expiry;
		
		// Now convert input data to whole numbers
		totalData = stringToFloat(total);
		consumedData = stringToFloat(used);
		remainingData = stringToFloat(rem);
	}
	
	/**
	 * Drops a trailing " MB" and truncates toward zero: "12.7 MB" gives 12, "500" gives 500, and
	 * text that does not parse gives 0.
	 */
	private int stringToFloat(String valStr) {
		float val = 0f;
		
		if (valStr.endsWith(" MB")) {
			valStr = valStr.replace(" MB", "");
		}
		
		try {
			val = Float.parseFloat(valStr);
		} catch (NumberFormatException e) {
			val = 0f;
		}
				
		return (int) val;		
	}

}
