package org.fenvavia.ngn.model;

public class NgnPhoneNumber {
	private final String mNumber;

	public NgnPhoneNumber(String number) {
		mNumber = number;
	}

	public String getNumber() {
		return mNumber;
	}
}
