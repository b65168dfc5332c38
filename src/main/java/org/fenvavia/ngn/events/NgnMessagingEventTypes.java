/*
 * Message outcomes: an incoming message, or a send that succeeded or failed.
 */
package org.fenvavia.ngn.events;

public enum NgnMessagingEventTypes {
	INCOMING,
	SUCCESS,
	FAILURE
}
