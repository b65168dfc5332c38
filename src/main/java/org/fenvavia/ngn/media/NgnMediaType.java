package org.fenvavia.ngn.media;

/**
 * Media of a session. The names are stored in the configuration and run together in the media
 * direction events, so String2NgnMediaType reads back what toString() wrote.
 */
public enum NgnMediaType {
	None,
	Audio,
	Video,
	AudioVideo,
	T140,
	AudioT140,
	VideoT140,
	AudioVideoT140,
	Chat,
	FileTransfer;

	/**
	 * Unknown or null names give None.
	 */
	public static NgnMediaType String2NgnMediaType(String mediaType) {
		if (mediaType != null) {
			for (NgnMediaType type : NgnMediaType.values()) {
				if (type.toString().equalsIgnoreCase(mediaType.trim())) {
					return type;
				}
			}
		}
		return None;
	}

	public static boolean isAudioType(NgnMediaType type) {
		return type == Audio || type == AudioVideo || type == AudioT140 || type == AudioVideoT140;
	}

	public static boolean isT140Type(NgnMediaType type) {
		return type == T140 || type == AudioT140 || type == VideoT140 || type == AudioVideoT140;
	}

	/**
	 * True for every call media (any mix of audio, video and real-time text), false for None, chat
	 * and file transfer.
	 */
	public static boolean isAudioVideoT140Type(NgnMediaType type) {
		return isAudioType(type) || isT140Type(type) || type == Video;
	}

	public static boolean isFileTransfer(NgnMediaType type) {
		return type == FileTransfer;
	}

	public static boolean isChat(NgnMediaType type) {
		return type == Chat;
	}
}
