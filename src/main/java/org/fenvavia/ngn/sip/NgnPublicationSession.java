package org.fenvavia.ngn.sip;

import java.util.Map;
import java.util.TreeMap;

import org.fenvavia.tinyWRAP.SipSession;

/**
 * A presence publication, kept by id while it lives. The application publishes none
 * (PresencePublish is off), so none is ever kept.
 */
public class NgnPublicationSession extends NgnSipSession {
	private static final Map<Long, NgnPublicationSession> sSessions = new TreeMap<Long, NgnPublicationSession>();

	private final SipSession mSession;

	private NgnPublicationSession(NgnSipStack sipStack, SipSession session) {
		super(sipStack);
		mSession = session;
		synchronized (sSessions) {
			sSessions.put(getId(), this);
		}
	}

	public static NgnPublicationSession getSession(long id) {
		synchronized (sSessions) {
			return sSessions.get(id);
		}
	}

	@Override
	protected SipSession getSession() {
		return mSession;
	}
}
