package com.obrivex.waridmobileapp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class defines a single command made of a keyword and the 
 * number the SMS is sent to. 
 *
 */
class SMSCommand implements Parcelable
{
	private String _number;				// where to send sms to
	private String _keyword;
	private String _cmd;

	/**
	 * Extract the command variant enclosed in the source. Only the 
	 * variant at the given index is used. 
	 * 
	 * @param source
	 * @param varieId
	 */
	public SMSCommand(String source, int varieId) {
		_cmd = source;
		
		// "0" or an empty string means no command; keyword and number then stay null.
		if(!_cmd.equals("0") && !_cmd.equals("")) {
			// establish variation level
			//
			if(_cmd.contains("|")) {
				// Variants are separated by '|', and a varieId beyond them throws. Example:
				// "A,100|B,200" with varieId 1 gives keyword "B" and number "200".
				final String[] cmdList = _cmd.split("\\|");
				_cmd = cmdList[varieId];
			}
			// split
			//
			if(_cmd.contains(",")) {
				final String[] params = _cmd.split(",");
				_keyword = params[0];
				_number = params[1];
			}
		}

	}
	
	public String get_keyword() {
		return _keyword;
	}

	public String get_number() {
		return _number;
	}

	public String get_cmd() {
		return _cmd;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * In-order persistence; restored in the same order by the parcel constructor
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The write order must match the read order in the parcel constructor.
		parcel.writeString(_number);
		parcel.writeString(_keyword);
		parcel.writeString(_cmd);
	}

	protected SMSCommand(Parcel in) {
		_number = in.readString();
		_keyword = in.readString();
		_cmd = in.readString();
	}

	public static final Parcelable.Creator<SMSCommand> CREATOR = new Parcelable.Creator<SMSCommand>() {
		@Override
		public SMSCommand createFromParcel(Parcel in) {
			return new SMSCommand(in);
		}

		@Override
		public SMSCommand[] newArray(int size) {
			return new SMSCommand[size];
		}
	};


}
