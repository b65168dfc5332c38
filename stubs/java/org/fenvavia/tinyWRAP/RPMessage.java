/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): an encoded RP message (3GPP TS 24.011), to be sent as the body of a SIP MESSAGE. */
package org.fenvavia.tinyWRAP;

import java.nio.ByteBuffer;

public class RPMessage {
	private final byte[] mPayload;

	RPMessage(byte[] payload) {
		mPayload = payload;
	}

	public long getPayloadLength() {
		return mPayload.length;
	}

	/** Copies up to maxSize bytes to the start of the buffer (its position is left as it is); returns the count. */
	public long getPayload(ByteBuffer output, long maxSize) {
		final int count = (int) Math.min(Math.min(maxSize, output.capacity()), mPayload.length);
		for (int i = 0; i < count; i++) {
			output.put(i, mPayload[i]);
		}
		return count;
	}

	public void delete() {
	}
}
