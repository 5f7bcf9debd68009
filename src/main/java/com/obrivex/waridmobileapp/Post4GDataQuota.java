/*
 * Holds one 4G data quota entry as display strings, with the text "null" or an empty string
 * replaced by defaults.
 */
package com.obrivex.waridmobileapp;

public class Post4GDataQuota {
	private String _name;
	private String _totalFreeGPRS;
	private String _usedFreeGPRS;
	private String _remainingFreeGPRS;
	
	public Post4GDataQuota(String name, String totalFreeGPRS, String usedFreeGPRS, String remainingFreeGPRS) {
		// A name of "null" or empty becomes Unknown; otherwise the name is cut to start at its
		// first space, keeping that space, e.g. "Daily 4G Pack" becomes " 4G Pack".
		_name = name.equals("null") || name.equals("") ? "Unknown" : name;
		if(_name.indexOf(' ') >= 0 && _name.indexOf(' ') < _name.length())
			_name= _name.substring(_name.indexOf(' '));
		_totalFreeGPRS = getValidValue(totalFreeGPRS);
		_usedFreeGPRS = getValidValue(usedFreeGPRS);
		_remainingFreeGPRS = getValidValue(remainingFreeGPRS);
	}
	
	private String getValidValue(String value) {
		// A quota value of "null" or empty becomes "0 MB".
		return (value.equals("null") || value.equals("") ? "0 MB" : value);
	}
	
	public String get_name() {
		return _name;
	}

	public String get_totalFreeGPRS() {
		return _totalFreeGPRS;
	}
	
	public String get_usedFreeGPRS() {
		return _usedFreeGPRS;
	}
	
	public String get_remainingFreeGPRS() {
		return _remainingFreeGPRS;
	}
}
