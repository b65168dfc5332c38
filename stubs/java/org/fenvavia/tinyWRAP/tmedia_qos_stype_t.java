/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): QoS precondition types. */
package org.fenvavia.tinyWRAP;

public enum tmedia_qos_stype_t {
	tmedia_qos_stype_none;

	public int swigValue() {
		return ordinal();
	}
}
