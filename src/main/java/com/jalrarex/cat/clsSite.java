/*
 * Holds one site's fields, and its defaults make a new instance the "no site" value that Main and
 * Menu store in Globals. Secret data is upper-cased both when set and when read.
 */
package com.jalrarex.cat;

public class clsSite {

	private String mySiteName = "";
	private String myUserID = "";
	private String mySD = ""; //secret data
	private int myPWType = 0; //0 OTP, 1 PW, 2 Value
	private int myOTPLength = 6;
	private int myIsDefault = 0; //1 = default site
	private String mySiteURL = "";
	
	/**
	 * Puts every field back to the values its initializer gives. Because this class is not an
	 * Activity, this only happens when it is called explicitly.
	 */
	public void onCreate() {
		mySiteName = "";
		myUserID = "";
		mySD = "";
		myPWType = 0; //0 OTP, 1 PW, 2 Value
		myOTPLength = 6;
		myIsDefault = 0; //1 = default site
		mySiteURL = "";
	}
	
	public String getSiteName () {
		return mySiteName;
	}
	public void setSiteName (String value) {
		mySiteName = value;
	}

	public String getUserID () {
		return myUserID;
	}
	public void setUserID (String value) {
		myUserID = value;
	}
	
	public String getSecretData () {
		// Upper-casing again on read means MakeOTP always hashes the upper-case form, even for the
		// initial "".
		return mySD.toUpperCase();
	}
	public void setSecretData (String value) {
		// A null value throws here, because toUpperCase is called on it.
		mySD = value.toUpperCase();
	}
	
	public int getPWType () {
		return myPWType;
	}
	public void setPWType (int value) {
		myPWType = value;
	}

	public int getOTPLength () {
		return myOTPLength;
	}
	public void setOTPLength (int value) {
		myOTPLength = value;
	}

	public int getIsDefault () {
		return myIsDefault;
	}
	public void setIsDefault (int value) {
		myIsDefault = value;
	}

	public String getSiteURL () {
		return mySiteURL;
	}
	public void setSiteURL (String value) {
		mySiteURL = value;
	}
}
