/*
 * Wraps an engine MSRP session opened by the remote party and keeps it in a static registry keyed
 * by engine id. takeIncomingSession chooses chat or file transfer from the offer body, and
 * releaseSession removes the session and drops the creator's reference.
 */
package org.fenvavia.ngn.sip;

import java.util.Map;
import java.util.TreeMap;

import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.tinyWRAP.MsrpSession;
import org.fenvavia.tinyWRAP.SipMessage;
import org.fenvavia.tinyWRAP.SipSession;

/**
 * An MSRP session (chat or file transfer) the remote party opened, kept by id until released.
 */
public class NgnMsrpSession extends NgnInviteSession {
	/**
	 * Guarded by synchronizing on the map.
	 */
	private static final Map<Long, NgnMsrpSession> sSessions = new TreeMap<Long, NgnMsrpSession>();

	private final MsrpSession mSession;

	private NgnMsrpSession(MsrpSession session, NgnMediaType mediaType, InviteState callState) {
		super(mediaType, callState);
		mSession = session;
		synchronized (sSessions) {
			sSessions.put(getId(), this);
		}
	}

	/**
	 * A file transfer when the offer has a file selector, a chat otherwise.
	 */
	public static NgnMsrpSession takeIncomingSession(NgnSipStack sipStack, MsrpSession session, SipMessage sipMessage) {
		// Requires a non-null sipMessage. The body is decoded with the platform default charset
		// before the file-selector search.
		final byte[] sdp = sipMessage.getSipContent();
		final boolean fileTransfer = sdp != null && new String(sdp).contains("a=file-selector");
		final NgnMsrpSession msrpSession = new NgnMsrpSession(session,
				fileTransfer ? NgnMediaType.FileTransfer : NgnMediaType.Chat, InviteState.INCOMING);
		msrpSession.setRemotePartyUri(sipMessage.getSipHeaderValue("f"));
		return msrpSession;
	}

	public static NgnMsrpSession getSession(long id) {
		synchronized (sSessions) {
			return sSessions.get(id);
		}
	}

	public static void releaseSession(NgnMsrpSession session) {
		if (session == null) {
			return;
		}
		synchronized (sSessions) {
			// Only the caller that removes the entry drops the reference, so releasing the same
			// session twice does nothing the second time.
			if (sSessions.remove(session.getId()) == null) {
				return;
			}
		}
		session.decRef();
	}

	@Override
	protected SipSession getSession() {
		return mSession;
	}
}
