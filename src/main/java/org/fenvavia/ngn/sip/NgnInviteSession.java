package org.fenvavia.ngn.sip;

import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.model.NgnDeviceInfo;
import org.fenvavia.ngn.utils.NgnUriUtils;

/**
 * A session set up by INVITE (call or MSRP), with its call state, hold flags and remote party.
 */
public abstract class NgnInviteSession extends NgnSipSession {

	public enum InviteState {
		NONE, INCOMING, INPROGRESS, REMOTE_RINGING, EARLY_MEDIA, INCALL, TERMINATING, TERMINATED
	}

	protected volatile NgnMediaType mMediaType;
	private volatile InviteState mState;
	private boolean mLocalHold;
	private boolean mRemoteHold;
	private String mRemotePartyUri;
	private final NgnDeviceInfo mRemoteDeviceInfo = new NgnDeviceInfo();
	private long mStartTime;

	protected NgnInviteSession(NgnMediaType mediaType, InviteState state) {
		mMediaType = mediaType;
		mState = state;
		mStartTime = System.currentTimeMillis();
	}

	public NgnMediaType getMediaType() {
		return mMediaType;
	}

	public InviteState getState() {
		return mState;
	}

	/**
	 * Entering INCALL starts the call's duration.
	 */
	public void setState(InviteState state) {
		if (state == InviteState.INCALL && mState != InviteState.INCALL) {
			mStartTime = System.currentTimeMillis();
		}
		mState = state;
	}

	/**
	 * From the first request until the call ends.
	 */
	public boolean isActive() {
		return mState != InviteState.NONE && mState != InviteState.TERMINATING && mState != InviteState.TERMINATED;
	}

	public boolean isLocalHeld() {
		return mLocalHold;
	}

	public void setLocalHold(boolean localHold) {
		mLocalHold = localHold;
	}

	public boolean isRemoteHeld() {
		return mRemoteHold;
	}

	public void setRemoteHold(boolean remoteHold) {
		mRemoteHold = remoteHold;
	}

	public String getRemotePartyUri() {
		return mRemotePartyUri;
	}

	public void setRemotePartyUri(String uri) {
		mRemotePartyUri = uri;
	}

	public String getRemotePartyDisplayName() {
		return NgnUriUtils.getDisplayName(mRemotePartyUri);
	}

	public NgnDeviceInfo getRemoteDeviceInfo() {
		return mRemoteDeviceInfo;
	}

	/**
	 * When the call was answered (epoch milliseconds); its creation before that.
	 */
	public long getStartTime() {
		return mStartTime;
	}
}
