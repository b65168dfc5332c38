/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): media monitoring modes. */
package org.fenvavia.tinyWRAP;

public enum tmedia_monitor_mode_t {
	tmedia_monitor_mode_none,
	tmedia_monitor_mode_local_dump,
	tmedia_monitor_mode_send;

	public int swigValue() {
		return ordinal();
	}
}
