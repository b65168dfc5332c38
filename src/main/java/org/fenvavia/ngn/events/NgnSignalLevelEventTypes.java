/*
 * Whose signal level an event reports: the local or the remote side.
 */
package org.fenvavia.ngn.events;

public enum NgnSignalLevelEventTypes {
	SIGNAL_LEVEL_LOCAL,
	SIGNAL_LEVEL_REMOTE
}
