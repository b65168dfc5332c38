/*
 * The two network states an event can report.
 */
package org.fenvavia.ngn.events;

public enum NgnNetworkEventTypes {
	NETWORK_CONNECTED,
	NETWORK_DISCONNECTED
}
