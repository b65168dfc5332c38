/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): kinds of OPTIONS events: incoming request, answer to an outgoing one. */
package org.fenvavia.tinyWRAP;

public enum tsip_options_event_type_t {
	tsip_i_options,
	tsip_ao_options;

	public int swigValue() {
		return ordinal();
	}
}
