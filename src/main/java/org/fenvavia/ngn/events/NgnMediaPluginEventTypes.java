/*
 * Outcome of each plugin step (prepare, start, pause, stop): succeeded or failed.
 */
package org.fenvavia.ngn.events;

public enum NgnMediaPluginEventTypes {
	PREPARED_OK,
	PREPARED_NOK,
	STARTED_OK,
	STARTED_NOK,
	PAUSED_OK,
	PAUSED_NOK,
	STOPPED_OK,
	STOPPED_NOK
}
