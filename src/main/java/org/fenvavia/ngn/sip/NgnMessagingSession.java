/*
 * Wraps an engine SIP MESSAGE session and keeps a static registry of these sessions keyed by
 * engine id. The constructor registers each session, and releaseSession removes it and drops the
 * creator's reference. sendTextMessage encodes text as UTF-8 and copies it into a direct buffer
 * for the engine.
 */
package org.fenvavia.ngn.sip;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.fenvavia.tinyWRAP.MessagingSession;
import org.fenvavia.tinyWRAP.SipMessage;
import org.fenvavia.tinyWRAP.SipSession;

/**
 * A SIP MESSAGE to send, or one received, kept by id until released.
 */
public class NgnMessagingSession extends NgnSipSession {
	private static final String TAG = NgnMessagingSession.class.getCanonicalName();

	/**
	 * Guarded by synchronizing on the map.
	 */
	private static final Map<Long, NgnMessagingSession> sSessions = new TreeMap<Long, NgnMessagingSession>();

	private final MessagingSession mSession;

	private NgnMessagingSession(MessagingSession session, String toUri) {
		mSession = session;
		mSession.setToUri(toUri);
		synchronized (sSessions) {
			// Comes after mSession is assigned, because getId() reads the engine session.
			sSessions.put(getId(), this);
		}
	}

	public static NgnMessagingSession createOutgoingSession(NgnSipStack sipStack, String toUri) {
		return new NgnMessagingSession(new MessagingSession(sipStack), toUri);
	}

	/**
	 * Wraps a received MESSAGE; its sender is where answers go.
	 */
	public static NgnMessagingSession takeIncomingSession(NgnSipStack sipStack, MessagingSession session, SipMessage sipMessage) {
		// "f" is the compact From header; a null message leaves the to-URI null.
		return new NgnMessagingSession(session, sipMessage == null ? null : sipMessage.getSipHeaderValue("f"));
	}

	public static boolean hasSession(long id) {
		synchronized (sSessions) {
			return sSessions.containsKey(id);
		}
	}

	public static void releaseSession(long id) {
		final NgnMessagingSession session;
		synchronized (sSessions) {
			// Removed under the lock and released outside it. An unknown or already released id
			// does nothing.
			session = sSessions.remove(id);
		}
		if (session != null) {
			session.decRef();
		}
	}

	public static void releaseSession(NgnMessagingSession session) {
		if (session != null) {
			releaseSession(session.getId());
		}
	}

	@Override
	protected SipSession getSession() {
		return mSession;
	}

	public boolean sendTextMessage(String text) {
		return sendTextMessage(text, "text/plain; charset=utf-8");
	}

	public boolean sendTextMessage(String text, String contentType) {
		final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// The engine receives a direct buffer and a length in bytes, not characters; for example,
		// "hé" is 3 bytes.
		final ByteBuffer payload = ByteBuffer.allocateDirect(bytes.length);
		payload.put(bytes);
		// The Content-Type header is added again on every send.
		mSession.addHeader("Content-Type", contentType);
		if (!mSession.send(payload, bytes.length)) {
			Log.e(TAG, "Failed to send MESSAGE");
			return false;
		}
		return true;
	}

	public boolean accept() {
		return mSession.accept();
	}

	public boolean reject() {
		return mSession.reject();
	}
}
