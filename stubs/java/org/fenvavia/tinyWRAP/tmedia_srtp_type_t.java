/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): SRTP keying types, as bits (sdes_dtls = both). */
package org.fenvavia.tinyWRAP;

public enum tmedia_srtp_type_t {
	tmedia_srtp_type_none,
	tmedia_srtp_type_sdes,
	tmedia_srtp_type_dtls,
	tmedia_srtp_type_sdes_dtls;

	public int swigValue() {
		return ordinal();
	}
}
