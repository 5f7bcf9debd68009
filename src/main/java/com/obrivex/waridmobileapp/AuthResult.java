/*
 * Holds a result code together with a subscriber number and a subscriber type string, set in the
 * constructor and changeable through plain getters and setters; nothing here checks or interprets
 * the values.
 */
package com.obrivex.waridmobileapp;

public class AuthResult {
	private int _retval;
	private String _subno;
	private String _subtype;
	
	public AuthResult(int retval, String subno, String subtype) {
		_retval = retval;
		_subno = subno;
		_subtype = subtype;
	}

	public int get_retval() {
		return _retval;
	}

	public void set_retval(int _retval) {
		this._retval = _retval;
	}

	public String get_subno() {
		return _subno;
	}

	public void set_subno(String _subno) {
		this._subno = _subno;
	}

	public String get_subtype() {
		return _subtype;
	}

	public void set_subtype(String _subtype) {
		this._subtype = _subtype;
	}	
}
