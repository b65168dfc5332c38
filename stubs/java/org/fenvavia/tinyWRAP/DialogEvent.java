/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): a dialog of a session is connecting, connected, terminating or terminated (codes 900-903). */
package org.fenvavia.tinyWRAP;

public class DialogEvent extends SipEvent {
	DialogEvent(int code, String phrase, SipSession session, SipMessage message) {
		super(code, phrase, session, null, message);
	}
}
