/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): media profiles. */
package org.fenvavia.tinyWRAP;

public enum tmedia_profile_t {
	tmedia_profile_default;

	public int swigValue() {
		return ordinal();
	}
}
