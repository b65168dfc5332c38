/*
 * Kinds of media direction event; only a received direction exists.
 */
package org.fenvavia.ngn.events;

public enum NgnMediaDirectionEventTypes {
	MEDIA_DIRECTION_RECEIVED
}
