/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): codec identifiers, one bit each so that they can be OR'ed into a codec set. */
package org.fenvavia.tinyWRAP;

public enum tdav_codec_id_t {
	tdav_codec_id_g722,
	tdav_codec_id_opus,
	tdav_codec_id_pcmu,
	tdav_codec_id_pcma,
	tdav_codec_id_g729ab,
	tdav_codec_id_t140,
	tdav_codec_id_red,
	tdav_codec_id_h264_bp,
	tdav_codec_id_h264_android_mediacodec,
	tdav_codec_id_h263,
	tdav_codec_id_vp8;

	public int swigValue() {
		return 1 << ordinal();
	}
}
