/*
 * Publish and unpublish states: done, failed, or in progress.
 */
package org.fenvavia.ngn.events;

public enum NgnPublicationEventTypes {
	PUBLICATION_OK,
	PUBLICATION_NOK,
	PUBLICATION_INPROGRESS,
	UNPUBLICATION_OK,
	UNPUBLICATION_INPROGRESS
}
