/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): SIP request methods of the messages the stack reports. */
package org.fenvavia.tinyWRAP;

public enum tsip_request_type_t {
	tsip_INVITE,
	tsip_BYE,
	tsip_CANCEL,
	tsip_INFO,
	tsip_MESSAGE,
	tsip_OPTIONS,
	tsip_REGISTER;

	public int swigValue() {
		return ordinal();
	}
}
