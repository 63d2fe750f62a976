package com.taptap.sdk.error;

public class TapTapException extends Exception {
	public int errorCode;
	
	public TapTapException(String error, int errorCode) {
		super(error);
		this.errorCode = errorCode;
	}
}
