/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): a SIP MESSAGE sent to the far end (answered by tsip_ao_message), or one received from it. */
package org.fenvavia.tinyWRAP;

import java.nio.ByteBuffer;

public class MessagingSession extends SipSession {
	public MessagingSession(SipStack stack) {
		super(stack);
	}

	/** Sends the first len bytes of the buffer to the To URI, with the Content-Type header added before. */
	public boolean send(ByteBuffer payload, long len) {
		if (!mStack.isStarted() || mToUri == null || payload == null || len < 0 || len > payload.capacity()) {
			return false;
		}
		final byte[] content = new byte[(int) len];
		for (int i = 0; i < content.length; i++) {
			content[i] = payload.get(i);
		}
		final String contentType = mHeaders.get("Content-Type");
		final String to = mToUri;
		mStack.debug("MESSAGE " + to + " (" + contentType + ", " + len + " bytes)");
		FarEnd.messageReceived(to, contentType, content);
		mStack.post(SipStack.ROUND_TRIP_MS, () -> {
			if (mStack.isStarted()) {
				mStack.callback().OnMessagingEvent(new MessagingEvent(tsip_message_event_type_t.tsip_ao_message, 200, "OK",
						this, null, SipMessage.response(200, tsip_request_type_t.tsip_MESSAGE, from(), to)));
			}
		});
		return true;
	}

	/** Answers a received MESSAGE with 200 OK. */
	public boolean accept() {
		mStack.debug("200 OK to the MESSAGE from " + mToUri);
		return true;
	}

	/** Answers a received MESSAGE with 488 Not Acceptable Here. */
	public boolean reject() {
		mStack.debug("488 to the MESSAGE from " + mToUri);
		return true;
	}
}
