package org.fenvavia.ngn.events;

/**
 * MSRP (chat and file transfer) events. Only the action is named: receivers listen for it.
 */
public class NgnMsrpEventArgs {
	public static final String ACTION_MSRP_EVENT = NgnMsrpEventArgs.class.getCanonicalName() + ".ACTION_MSRP_EVENT";
}
