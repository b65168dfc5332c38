/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): the registration with the network's registrar, reported as DialogEvents 900-903 on this session's id. */
package org.fenvavia.tinyWRAP;

public class RegistrationSession extends SipSession {
	public RegistrationSession(SipStack stack) {
		super(stack);
	}

	/** Sends REGISTER for the From URI (or the stack's identity): 900 connecting, then 901 connected with the 200 OK. */
	public boolean register() {
		if (!mStack.isStarted()) {
			return false;
		}
		final String aor = from();
		mStack.debug("REGISTER " + aor);
		mStack.post(0, () -> dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connecting, "Dialog connecting", null));
		mStack.post(SipStack.ROUND_TRIP_MS, () -> {
			if (!mStack.isStarted()) {
				return;
			}
			mStack.mRegisteredUri = aor;
			mStack.mRegistration = this;
			dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connected, "Dialog connected",
					SipMessage.response(200, tsip_request_type_t.tsip_REGISTER, aor, aor));
		});
		return true;
	}

	/** Sends REGISTER with expiry 0: 902 terminating, then 903 terminated with the 200 OK. */
	public boolean unregister() {
		if (!mStack.isStarted()) {
			return false;
		}
		final String aor = from();
		mStack.debug("REGISTER " + aor + " (expires 0)");
		mStack.post(0, () -> dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminating, "Dialog terminating", null));
		mStack.post(SipStack.ROUND_TRIP_MS, () -> {
			if (!mStack.isStarted()) {
				return;
			}
			mStack.mRegisteredUri = null;
			mStack.mRegistration = null;
			dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminated, "Dialog terminated",
					SipMessage.response(200, tsip_request_type_t.tsip_REGISTER, aor, aor));
		});
		return true;
	}

	private void dialogEvent(short code, String phrase, SipMessage message) {
		if (mStack.isStarted()) {
			mStack.callback().OnDialogEvent(new DialogEvent(code, phrase, this, message));
		}
	}
}
