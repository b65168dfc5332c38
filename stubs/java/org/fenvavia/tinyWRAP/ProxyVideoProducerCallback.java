/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): how the engine drives the application's video source (camera) during a call. */
package org.fenvavia.tinyWRAP;

public class ProxyVideoProducerCallback {
	public ProxyVideoProducerCallback() {
	}

	public int prepare(int width, int height, int fps) {
		return 0;
	}

	public int start() {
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
