/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): the media defaults, which the calls here do not use, so none is kept. */
package org.fenvavia.tinyWRAP;

public class MediaSessionMgr {
	public static boolean defaultsSetSRtpMode(tmedia_srtp_mode_t mode) {
		return true;
	}

	public static boolean defaultsSetSRtpType(tmedia_srtp_type_t type) {
		return true;
	}

	public static boolean defaultsSetMonitorMode(tmedia_monitor_mode_t mode) {
		return true;
	}
}
