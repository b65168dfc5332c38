package org.fenvavia.ngn.sip;

/**
 * What a presence publication says of the user.
 */
public enum NgnPresenceStatus {
	Online,
	Busy,
	Away,
	Offline
}
