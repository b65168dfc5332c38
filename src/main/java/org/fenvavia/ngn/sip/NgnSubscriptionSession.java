package org.fenvavia.ngn.sip;

import java.util.Map;
import java.util.TreeMap;

import org.fenvavia.tinyWRAP.SipSession;
import org.fenvavia.tinyWRAP.SubscriptionSession;

/**
 * A subscription to an event package, kept by id while it lives. The application subscribes to
 * none (subscriptions are off), so none is ever kept.
 */
public class NgnSubscriptionSession extends NgnSipSession {
	private static final Map<Long, NgnSubscriptionSession> sSessions = new TreeMap<Long, NgnSubscriptionSession>();

	public enum EventPackageType {
		None, MessageSummary, PresenceList, Reg, WInfo
	}

	private final SubscriptionSession mSession;
	private final EventPackageType mEventPackage;

	private NgnSubscriptionSession(NgnSipStack sipStack, SubscriptionSession session, EventPackageType eventPackage) {
		super(sipStack);
		mSession = session;
		mEventPackage = eventPackage;
		synchronized (sSessions) {
			sSessions.put(getId(), this);
		}
	}

	public static NgnSubscriptionSession getSession(long id) {
		synchronized (sSessions) {
			return sSessions.get(id);
		}
	}

	@Override
	protected SipSession getSession() {
		return mSession;
	}

	public EventPackageType getEventPackage() {
		return mEventPackage;
	}
}
