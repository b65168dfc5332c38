/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): how the engine drives the application's video display during a call and hands it the far end's frames. */
package org.fenvavia.tinyWRAP;

public class ProxyVideoConsumerCallback {
	public ProxyVideoConsumerCallback() {
	}

	public int prepare(int width, int height, int fps) {
		return 0;
	}

	public int start() {
		return 0;
	}

	/** A frame, when the application gave no buffer with ProxyVideoConsumer.setConsumeBuffer. */
	public int consume(ProxyVideoFrame frame) {
		return 0;
	}

	/** A frame was copied into the application's buffer: copiedSize bytes of a frame of availableSize. */
	public int bufferCopied(long copiedSize, long availableSize) {
		return 0;
	}

	public int pause() {
		return 0;
	}

	public int stop() {
		return 0;
	}

	public void delete() {
	}
}
