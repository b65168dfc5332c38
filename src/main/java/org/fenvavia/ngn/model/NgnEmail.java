package org.fenvavia.ngn.model;

public class NgnEmail {
	private final String mValue;

	public NgnEmail(String value) {
		mValue = value;
	}

	public String getValue() {
		return mValue;
	}
}
