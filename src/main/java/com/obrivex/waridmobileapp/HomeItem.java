/*
 * Holds a pair of unit items, left and right, set only by the two-argument constructor; the empty
 * constructor leaves both null.
 */
package com.obrivex.waridmobileapp;

public class HomeItem
{
	HomeItem() { }
	
	HomeItem(IUnitItem leftItem, IUnitItem rightItem)
	{
		_leftItem = leftItem;
		_rightItem = rightItem;
	}
	
	private IUnitItem _leftItem;
	private IUnitItem _rightItem;
	
	/**
	 * @return the _leftItem
	 */
	public IUnitItem get_leftItem()
	{
		return _leftItem;
	}
	
	/**
	 * @return the _rightItem
	 */
	public IUnitItem get_rightItem()
	{
		return _rightItem;
	}
}
