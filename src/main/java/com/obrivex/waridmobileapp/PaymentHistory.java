/*
 * Immutable record of one payment, holding its amount, date and type as the strings given.
 */
package com.obrivex.waridmobileapp;

public class PaymentHistory {
	private String _amount;
	private String _date;
	private String _type;
	
	public PaymentHistory(String amount, String date, String type) {
		_amount = amount;
		_date = date;
		_type = type;
	}
	
	public String get_amount() {
		return _amount;
	}
	
	public String get_date() {
		return _date;
	}
	
	public String get_type() {
		return _type;
	}
}
