/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): a NOTIFY for a subscription (the application starts none, so none arrives). */
package org.fenvavia.tinyWRAP;

public class SubscriptionEvent extends SipEvent {
	private final tsip_subscribe_event_type_t mType;

	SubscriptionEvent(tsip_subscribe_event_type_t type, int code, String phrase, SubscriptionSession session,
			SipMessage message) {
		super(code, phrase, session, null, message);
		mType = type;
	}

	public tsip_subscribe_event_type_t getType() {
		return mType;
	}

	public SubscriptionSession getSession() {
		return (SubscriptionSession) getBaseSession();
	}
}
