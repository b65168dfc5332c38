package org.fenvavia.ngn.sip;

/**
 * A presence publication. The application publishes none (PresencePublish is off), so none is
 * ever found by its id.
 */
public abstract class NgnPublicationSession extends NgnSipSession {

	public static NgnPublicationSession getSession(long id) {
		return null;
	}
}
