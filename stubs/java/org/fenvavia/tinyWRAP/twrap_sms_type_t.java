/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): kinds of 3GPP RP messages SMSEncoder.decode recognises. */
package org.fenvavia.tinyWRAP;

public enum twrap_sms_type_t {
	twrap_sms_type_none,
	twrap_sms_type_rpdata,
	twrap_sms_type_ack,
	twrap_sms_type_error;

	public int swigValue() {
		return ordinal();
	}
}
