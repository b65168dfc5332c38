/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): an OPTIONS request to the network (answered by tsip_ao_options), or one received. */
package org.fenvavia.tinyWRAP;

public class OptionsSession extends SipSession {
	public OptionsSession(SipStack stack) {
		super(stack);
	}

	/** Sends OPTIONS to the To URI, or to the proxy when none is set. */
	public boolean send() {
		return send(null);
	}

	public boolean send(ActionConfig config) {
		if (!mStack.isStarted()) {
			return false;
		}
		final String to = mToUri;
		mStack.debug("OPTIONS " + (to != null ? to : "(proxy)"));
		FarEnd.optionsReceived();
		mStack.post(SipStack.ROUND_TRIP_MS, () -> {
			if (mStack.isStarted()) {
				mStack.callback().OnOptionsEvent(new OptionsEvent(tsip_options_event_type_t.tsip_ao_options, 200, "OK", this,
						null, SipMessage.response(200, tsip_request_type_t.tsip_OPTIONS, from(), to)));
			}
		});
		return true;
	}

	/** Answers a received OPTIONS with 200 OK. */
	public boolean accept() {
		mStack.debug("200 OK to OPTIONS");
		return true;
	}
}
