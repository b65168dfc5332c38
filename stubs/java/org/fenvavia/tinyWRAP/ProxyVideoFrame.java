/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): one decoded video frame from the far end. */
package org.fenvavia.tinyWRAP;

import java.nio.ByteBuffer;

public class ProxyVideoFrame {
	private final byte[] mContent;

	ProxyVideoFrame(byte[] content) {
		mContent = content;
	}

	public long getSize() {
		return mContent.length;
	}

	/** Copies up to maxSize bytes of the frame to the start of the buffer (its position is left as it is); returns the count. */
	public long getContent(ByteBuffer output, long maxSize) {
		final int count = (int) Math.min(Math.min(maxSize, output.capacity()), mContent.length);
		for (int i = 0; i < count; i++) {
			output.put(i, mContent[i]);
		}
		return count;
	}
}
