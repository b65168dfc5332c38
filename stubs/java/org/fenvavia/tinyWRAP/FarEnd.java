/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): the other side of the network, played by a run or a test. It calls the user, answers or hangs up calls, sends real-time text, video, INFO and MESSAGE, and tells what the application sent (registration, calls, text, DTMF, messages, OPTIONS, video). Everything it sends arrives on the stack's event thread. */
package org.fenvavia.tinyWRAP;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FarEnd {
	/** How long the far end lets a call ring before auto-answering. */
	static final long AUTO_ANSWER_MS = 200;

	/** A SIP MESSAGE the application sent. */
	public static final class Message {
		public final String to;
		public final String contentType;
		public final byte[] content;

		Message(String to, String contentType, byte[] content) {
			this.to = to;
			this.contentType = contentType;
			this.content = content;
		}
	}

	private static boolean sAutoAnswer;
	private static String sCallUri;
	private static final Map<String, String> sCallHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private static final StringBuilder sT140 = new StringBuilder();
	private static final StringBuilder sDtmf = new StringBuilder();
	private static final List<Message> sMessages = new ArrayList<>();
	private static int sOptions;

	private FarEnd() {
	}

	// ---- what the far end does ----

	/** Calls the registered user from fromUri (also its P-Asserted-Identity); returns the call's session id, -1 when the user is not registered. */
	public static long incomingCall(String fromUri, twrap_media_type_t media) {
		final SipStack stack = SipStack.current();
		if (stack == null || !stack.isStarted() || stack.mRegisteredUri == null || media == null) {
			return -1;
		}
		final InviteSession call = media == twrap_media_type_t.twrap_media_msrp ? new MsrpSession(stack) : new CallSession(stack);
		call.incoming(fromUri, media);
		return call.getId();
	}

	/** Answers the call the application placed (ringing here). */
	public static boolean answer() {
		final InviteSession call = currentCall();
		if (call == null || !call.mOutgoing) {
			return false;
		}
		call.remoteAnswer(0);
		return true;
	}

	/** Hangs up the current call: BYE when connected, declines the application's call, cancels its own. */
	public static boolean hangUp() {
		final InviteSession call = currentCall();
		if (call == null) {
			return false;
		}
		call.remoteHangUp();
		return true;
	}

	/** Whether calls the application places are answered after ringing briefly. */
	public static synchronized void setAutoAnswer(boolean autoAnswer) {
		sAutoAnswer = autoAnswer;
	}

	/** Sends real-time text in the current call. */
	public static boolean sendT140(String text) {
		final InviteSession call = currentCall();
		return call instanceof CallSession
				&& ((CallSession) call).remoteT140(tmedia_t140_data_type_t.tmedia_t140_data_type_utf8, text.getBytes(StandardCharsets.UTF_8));
	}

	/** Sends a real-time text command (bell, backspace, cr_lf, ...) in the current call. */
	public static boolean sendT140(tmedia_t140_data_type_t command) {
		final InviteSession call = currentCall();
		return call instanceof CallSession && ((CallSession) call).remoteT140(command, null);
	}

	/** Sends an INFO request in the current call (tsip_i_request). */
	public static boolean sendInfo(String contentType, byte[] content) {
		final InviteSession call = currentCall();
		return call instanceof CallSession && ((CallSession) call).remoteInfo(contentType, content);
	}

	/** Sends a SIP MESSAGE from fromUri (also its P-Asserted-Identity) to the registered user (tsip_i_message). */
	public static boolean sendMessage(String fromUri, String contentType, byte[] content) {
		final SipStack stack = SipStack.current();
		if (stack == null || !stack.isStarted() || stack.mRegisteredUri == null) {
			return false;
		}
		final MessagingSession session = new MessagingSession(stack);
		session.setToUri(fromUri);
		final SipMessage message = SipMessage.request(tsip_request_type_t.tsip_MESSAGE, fromUri, stack.mRegisteredUri,
				contentType, content).header("P-Asserted-Identity", fromUri);
		stack.post(0, () -> {
			if (stack.isStarted()) {
				stack.callback().OnMessagingEvent(new MessagingEvent(tsip_message_event_type_t.tsip_i_message, 0,
						"Incoming MESSAGE", null, session, message));
			}
		});
		return true;
	}

	// ---- what the application sent ----

	/** The address of record the registrar binds; null when the user is not registered. */
	public static String getRegisteredUri() {
		final SipStack stack = SipStack.current();
		return stack == null ? null : stack.mRegisteredUri;
	}

	/** Whether a call between the far end and the application is set up or ringing (not yet ended). */
	public static boolean hasCall() {
		return currentCall() != null;
	}

	/** Whether the current call is up (answered on either side). */
	public static boolean isInCall() {
		final InviteSession call = currentCall();
		return call != null && call.mState == InviteSession.CONNECTED;
	}

	/** The URI of the last call the application placed. */
	public static synchronized String getCallUri() {
		return sCallUri;
	}

	/** The extra headers of the INVITE of the last call the application placed (names in any case). */
	public static synchronized Map<String, String> getCallHeaders() {
		final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		headers.putAll(sCallHeaders);
		return headers;
	}

	/** The real-time text received, as it shows here: backspaces applied, line ends as "\n", a bell as U+0007. */
	public static synchronized String getT140Received() {
		return sT140.toString();
	}

	/** The DTMF digits received (0-9, *, #). */
	public static synchronized String getDtmfReceived() {
		return sDtmf.toString();
	}

	/** The SIP MESSAGEs received, oldest first. */
	public static synchronized List<Message> getMessagesReceived() {
		return new ArrayList<>(sMessages);
	}

	/** The number of OPTIONS requests received (keep-alives and network checks). */
	public static synchronized int getOptionsReceived() {
		return sOptions;
	}

	/** Waits until the stack's event thread has nothing left to do; rethrows a failure of an event callback. */
	public static boolean waitIdle(long timeoutMs) {
		return EventThread.waitIdle(timeoutMs);
	}

	/** Forgets what was received and turns auto-answer off. */
	public static synchronized void reset() {
		sAutoAnswer = false;
		sCallUri = null;
		sCallHeaders.clear();
		sT140.setLength(0);
		sDtmf.setLength(0);
		sMessages.clear();
		sOptions = 0;
	}

	// ---- for the stack ----

	private static InviteSession currentCall() {
		final SipStack stack = SipStack.current();
		return stack == null ? null : stack.currentCall();
	}

	static synchronized boolean isAutoAnswer() {
		return sAutoAnswer;
	}

	static synchronized void called(String uri, Map<String, String> headers) {
		sCallUri = uri;
		sCallHeaders.clear();
		sCallHeaders.putAll(headers);
	}

	static synchronized void dtmfReceived(char digit) {
		sDtmf.append(digit);
	}

	static synchronized void t140Received(tmedia_t140_data_type_t type, byte[] data) {
		switch (type) {
			case tmedia_t140_data_type_utf8:
				if (data != null) {
					sT140.append(new String(data, StandardCharsets.UTF_8));
				}
				break;
			case tmedia_t140_data_type_backspace:
				final int count = data == null || data.length == 0 ? 1 : data.length;
				sT140.setLength(Math.max(0, sT140.length() - count));
				break;
			case tmedia_t140_data_type_cr:
			case tmedia_t140_data_type_lf:
			case tmedia_t140_data_type_cr_lf:
				sT140.append('\n');
				break;
			case tmedia_t140_data_type_bell:
				sT140.append('\u0007');
				break;
			default:
				break;
		}
	}

	static synchronized void messageReceived(String to, String contentType, byte[] content) {
		sMessages.add(new Message(to, contentType, content));
	}

	static synchronized void optionsReceived() {
		sOptions++;
	}
}
