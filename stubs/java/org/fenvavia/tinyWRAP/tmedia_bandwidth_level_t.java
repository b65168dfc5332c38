/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): bandwidth levels. */
package org.fenvavia.tinyWRAP;

public enum tmedia_bandwidth_level_t {
	tmedia_bl_unrestricted;

	public int swigValue() {
		return ordinal();
	}
}
