/*
 * Holds a shared bundle response: a return code and message, a list of DataBundle entries and a
 * list of child strings, all set through the constructor and read through getters.
 */
package com.obrivex.waridmobileapp;

import java.util.ArrayList;

public class LTESharedBundle {
	private int						_retCode;
	private String					_retMsg;
	private ArrayList<DataBundle>	_dataBundles;
	private ArrayList<String>		_children;
	
	public LTESharedBundle(int retCode, String retMsg, ArrayList<DataBundle> dataBundles, ArrayList<String> child) {
		_retCode = retCode;
		_retMsg = retMsg;
		_dataBundles = dataBundles;
		_children = child;
	}

	public int get_retCode() {
		return _retCode;
	}
	public String get_retMsg() {
		return _retMsg;
	}
	public ArrayList<DataBundle> get_dataBundles() {
		return _dataBundles;
	}
	public ArrayList<String> get_children() {
		return _children;
	}
	/**
	 * Returns null instead of throwing when the index is out of range or the child list is null.
	 */
	public String get_child(int index) {
		String child = null;
		try {
			child = _children.get(index);
		} catch (Exception e) {
		}
		return child;
	}
}
