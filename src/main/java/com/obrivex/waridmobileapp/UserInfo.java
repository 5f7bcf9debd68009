/*
 * Immutable holder of the subno, subtype and token strings given to the constructor, read only
 * through getters.
 */
package com.obrivex.waridmobileapp;

public class UserInfo 
{
	private String _subno;
	private String _subtype;
	private String _token;
	
	public UserInfo(String subno, String subtype, String token) 
	{
		_subno = subno;
		_subtype = subtype;
		_token = token;
	}
	
	public String get_subno() {
		return _subno;
	}
	
	public String get_subtype() {
		return _subtype;
	}
	
	public String get_token() {
		return _token;
	}

}
