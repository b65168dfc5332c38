/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): media of a session, as bits (audio 1, video 2, msrp 4, t140 8). */
package org.fenvavia.tinyWRAP;

public enum twrap_media_type_t {
	twrap_media_audio(1),
	twrap_media_video(2),
	twrap_media_audiovideo(3),
	twrap_media_audio_video(3), // another name for audio and video
	twrap_media_msrp(4),
	twrap_media_t140(8),
	twrap_media_audio_t140(9),
	twrap_media_video_t140(10),
	twrap_media_audio_video_t140(11);

	private final int mValue;

	twrap_media_type_t(int value) {
		mValue = value;
	}

	public int swigValue() {
		return mValue;
	}

	/** Whether this media set contains all media of the other one. */
	boolean has(twrap_media_type_t media) {
		return (mValue & media.mValue) == media.mValue;
	}
}
