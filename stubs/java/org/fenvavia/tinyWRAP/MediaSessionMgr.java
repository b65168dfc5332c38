/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): the media defaults that later calls use. */
package org.fenvavia.tinyWRAP;

public class MediaSessionMgr {
	private static tmedia_srtp_mode_t sSRtpMode = tmedia_srtp_mode_t.tmedia_srtp_mode_none;
	private static tmedia_srtp_type_t sSRtpType = tmedia_srtp_type_t.tmedia_srtp_type_none;
	private static tmedia_monitor_mode_t sMonitorMode = tmedia_monitor_mode_t.tmedia_monitor_mode_none;

	public static boolean defaultsSetSRtpMode(tmedia_srtp_mode_t mode) {
		sSRtpMode = mode;
		return true;
	}

	public static boolean defaultsSetSRtpType(tmedia_srtp_type_t type) {
		sSRtpType = type;
		return true;
	}

	public static boolean defaultsSetMonitorMode(tmedia_monitor_mode_t mode) {
		sMonitorMode = mode;
		return true;
	}
}
