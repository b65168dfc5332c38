/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): kinds of subscription events (only NOTIFY is reported). */
package org.fenvavia.tinyWRAP;

public enum tsip_subscribe_event_type_t {
	tsip_i_notify;

	public int swigValue() {
		return ordinal();
	}
}
