/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): SRTP modes (their names are stored in the configuration). */
package org.fenvavia.tinyWRAP;

public enum tmedia_srtp_mode_t {
	tmedia_srtp_mode_none,
	tmedia_srtp_mode_optional,
	tmedia_srtp_mode_mandatory;

	public int swigValue() {
		return ordinal();
	}
}
