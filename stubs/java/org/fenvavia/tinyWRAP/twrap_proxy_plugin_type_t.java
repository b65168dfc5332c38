/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): kinds of media plugins the engine hands to the application. */
package org.fenvavia.tinyWRAP;

public enum twrap_proxy_plugin_type_t {
	twrap_proxy_plugin_video_producer,
	twrap_proxy_plugin_video_consumer;

	public int swigValue() {
		return ordinal();
	}
}
