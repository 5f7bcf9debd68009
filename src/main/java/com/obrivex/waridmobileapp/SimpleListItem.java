/*
 * Immutable row data for a simple list: an icon id, top and bottom text and a pointer id, all
 * fixed by the constructor and read through getters.
 */
package com.obrivex.waridmobileapp;

public class SimpleListItem
{
	private int _iconID;
	private String _topText;
	private String _bottomText;
	
	private int _pointerID;
	
	public SimpleListItem(int iconID, String topText, String bottomText, int pointerID)
	{
		_iconID = iconID;
		_topText = topText;
		_bottomText = bottomText;
		_pointerID = pointerID;
	}
	
	public int get_iconID()
	{
		return _iconID;
	}
	
	public String get_topText()
	{
		return _topText;
	}
	
	public String get_bottomText()
	{
		return _bottomText;
	}
	
	
	public int get_pointerID()
	{
		return _pointerID;
	}
}
