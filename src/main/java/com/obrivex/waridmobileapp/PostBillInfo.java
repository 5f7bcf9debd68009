/*
 * Immutable bill summary for one subscriber: subscriber number, previous charges, credit limit,
 * total amount and unbilled amount, all kept as the strings passed in.
 */
package com.obrivex.waridmobileapp;

public class PostBillInfo {
	private String _subno;
	private String _previousCharges;
	private String _creditLimit;
	private String _totalAmount;
	private String _unbilled;
	
	public PostBillInfo(String subno, String previousCharges, 	String creditLimit, String totalAmount, String unbilled) {
		_subno = subno;
		_previousCharges = previousCharges;
		_creditLimit = creditLimit;
		_totalAmount = totalAmount;
		_unbilled = unbilled;
	}
	
	

	public String get_subno() {
		return _subno;
	}
	public String get_previousCharges() {
		return _previousCharges;
	}
	public String get_creditLimit() {
		return _creditLimit;
	}
	public String get_totalAmount() {
		return _totalAmount;
	}
	public String get_unbilled() {
		return _unbilled;
	}
}
