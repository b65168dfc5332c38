/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): direction of a medium, as bits (send 1, receive 2). */
package org.fenvavia.tinyWRAP;

public enum twrap_media_direction_t {
	twrap_media_none(0), // the medium is not in the session
	twrap_media_sendonly(1),
	twrap_media_recvonly(2),
	twrap_media_sendrecv(3);

	private final int mValue;

	twrap_media_direction_t(int value) {
		mValue = value;
	}

	public int swigValue() {
		return mValue;
	}
}
