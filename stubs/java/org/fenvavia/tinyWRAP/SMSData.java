/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): what SMSEncoder.decode found in an RP message. */
package org.fenvavia.tinyWRAP;

import java.nio.ByteBuffer;

public class SMSData {
	private final twrap_sms_type_t mType;
	private final int mMR;
	private final String mOA;
	private final byte[] mPayload;

	SMSData(twrap_sms_type_t type, int mr, String oa, byte[] payload) {
		mType = type;
		mMR = mr;
		mOA = oa;
		mPayload = payload;
	}

	public twrap_sms_type_t getType() {
		return mType;
	}

	/** The RP message reference, to be answered with. */
	public int getMR() {
		return mMR;
	}

	/** The sender's number ("+..." when international); null when the message has none. */
	public String getOA() {
		return mOA;
	}

	/** The length of the text, in UTF-8 bytes. */
	public long getPayloadLength() {
		return mPayload.length;
	}

	/** Copies up to maxSize bytes of the text to the start of the buffer (its position is left as it is); returns the count. */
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
