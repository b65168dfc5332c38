/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): receives the stack's events, one at a time, on the stack's event thread. */
package org.fenvavia.tinyWRAP;

public class SipCallback {
	public SipCallback() {
	}

	public int OnDialogEvent(DialogEvent e) {
		return 0;
	}

	public int OnStackEvent(StackEvent e) {
		return 0;
	}

	public int OnInviteEvent(InviteEvent e) {
		return 0;
	}

	public int OnMessagingEvent(MessagingEvent e) {
		return 0;
	}

	public int OnOptionsEvent(OptionsEvent e) {
		return 0;
	}

	public int OnSubscriptionEvent(SubscriptionEvent e) {
		return 0;
	}

	public void delete() {
	}
}
