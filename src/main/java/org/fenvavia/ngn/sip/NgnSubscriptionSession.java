package org.fenvavia.ngn.sip;

/**
 * A subscription to an event package. The application subscribes to none (subscriptions are
 * off), so none is ever found by its id.
 */
public abstract class NgnSubscriptionSession extends NgnSipSession {

	public enum EventPackageType {
		None, MessageSummary, PresenceList, Reg, WInfo
	}

	public static NgnSubscriptionSession getSession(long id) {
		return null;
	}

	public abstract EventPackageType getEventPackage();
}
