/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): a subscription; the application starts none. */
package org.fenvavia.tinyWRAP;

public class SubscriptionSession extends SipSession {
	public SubscriptionSession(SipStack stack) {
		super(stack);
	}
}
