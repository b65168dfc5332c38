/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): an MSRP (chat, file transfer) session; only the far end opens one. */
package org.fenvavia.tinyWRAP;

public class MsrpSession extends InviteSession {
	MsrpSession(SipStack stack) {
		super(stack);
	}
}
