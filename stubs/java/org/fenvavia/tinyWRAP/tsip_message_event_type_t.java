/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): kinds of SIP MESSAGE events: incoming message, answer to an outgoing one. */
package org.fenvavia.tinyWRAP;

public enum tsip_message_event_type_t {
	tsip_i_message,
	tsip_ao_message;

	public int swigValue() {
		return ordinal();
	}
}
