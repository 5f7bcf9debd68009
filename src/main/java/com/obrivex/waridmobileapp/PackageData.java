/*
 * Holds a package ID together with its name, both set once in the constructor.
 */
package com.obrivex.waridmobileapp;

public class PackageData {
	
	private String _packageID;
	private String _packageName;
	
	public PackageData(String packageID, String packageName) {
		_packageID = packageID;
		_packageName = packageName;
	}
	
	public String get_packageID() {
		return _packageID;
	}
	
	public String get_packageName() {
		return _packageName;
	}
}
