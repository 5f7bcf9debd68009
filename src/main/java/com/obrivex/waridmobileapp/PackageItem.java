/*
 * Immutable title, id and icon id for a package entry; the two-argument constructor sets the icon
 * id to -1.
 */
package com.obrivex.waridmobileapp;

public class PackageItem 
{
	private String _title;
	private int _id;
	private int _iconID;
	
	public PackageItem(String title, int id)
	{
		this(title, id, -1);
	}
	
	public PackageItem(String title, int id, int iconID)
	{
		_title = title;
		_id = id;
		_iconID = iconID;
	}
	
	public String get_title() {
		return _title;
	}

	public int get_ID() 
	{
		return _id;
	}
	
	public int get_iconID()
	{
		return _iconID;
	}

}
