/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): QoS precondition strengths. */
package org.fenvavia.tinyWRAP;

public enum tmedia_qos_strength_t {
	tmedia_qos_strength_none;

	public int swigValue() {
		return ordinal();
	}
}
