package org.fenvavia.ngn.model;

/**
 * What the remote device tells of itself during a call (screen orientation, language).
 */
public class NgnDeviceInfo {
	public enum Orientation {
		PORTRAIT,
		LANDSCAPE
	}

	private Orientation mOrientation = Orientation.PORTRAIT;

	public Orientation getOrientation() {
		return mOrientation;
	}

	public void setOrientation(Orientation orientation) {
		mOrientation = orientation;
	}

	/** The language is told by the remote device and shown nowhere. */
	public void setLang(String lang) {
	}
}
