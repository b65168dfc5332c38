/*
 * Declares the names and fallback values of the application's stored settings as static constants,
 * grouped into general, identity, network, provisioning, QoS, media, NAT traversal, security and
 * application sections. Most settings come as a pair: a String key, usually the upper-case name
 * followed by a dot, and a DEFAULT_ constant whose Java type (boolean, int, long, float or String)
 * is the type the value is kept in. Many keys have no default declared here. The media, QoS and
 * security defaults are taken from tinyWRAP enums, either as a swigValue() integer or bit mask or
 * as the enum constant's toString() text. There are no methods and nothing that changes after
 * class initialization.
 */
package org.fenvavia.ngn.utils;

import org.fenvavia.tinyWRAP.tdav_codec_id_t;
import org.fenvavia.tinyWRAP.tmedia_bandwidth_level_t;
import org.fenvavia.tinyWRAP.tmedia_pref_video_size_t;
import org.fenvavia.tinyWRAP.tmedia_profile_t;
import org.fenvavia.tinyWRAP.tmedia_qos_strength_t;
import org.fenvavia.tinyWRAP.tmedia_qos_stype_t;
import org.fenvavia.tinyWRAP.tmedia_srtp_mode_t;
import org.fenvavia.tinyWRAP.tmedia_srtp_type_t;

/**
 * A key's full text, trailing dot included, is what tells one entry from another, so two constants
 * with equal text address the same setting. Renaming a constant is harmless, but editing its
 * string makes a different key. Keys such as GENERAL_SEND_DEVICE_INFO, IVES_CONTACT_PROVIDER and
 * IVES_FCM_TOKEN carry no trailing dot, and that must be kept as written.
 */
public class NgnConfigurationEntry {
	private final static String TAG = "";

	/* =================================== GENERAL ===================================== */
	public static final String GENERAL_AUTOSTART = "GENERAL_AUTOSTART.";
	/**
	 * The default follows its key and shares its name with a DEFAULT_ prefix. Keep that pairing
	 * when adding a setting, so the key and its fallback stay side by side with the same type.
	 */
	public static final boolean DEFAULT_GENERAL_AUTOSTART = false;

	public static final String GENERAL_AUTO_START_WIFI = "GENERAL_AUTO_START_WIFI.";
	public static final boolean DEFAULT_GENERAL_AUTO_START_WIFI = false;

	public static final String GENERAL_AUTO_START_VIDEO = "GENERAL_AUTO_START_VIDEO.";
	public static final boolean DEFAULT_GENERAL_AUTO_START_VIDEO = true;

	public static final String GENERAL_FULL_SCREEN_VIDEO = "GENERAL_FULL_SCREEN_VIDEO.";
	public static final boolean DEFAULT_GENERAL_FULL_SCREEN_VIDEO = false;

	public static final String GENERAL_AUTO_START_AUDIO_HP = "GENERAL_AUTO_START_AUDIO_HP.";
	public static final boolean DEFAULT_GENERAL_AUTO_START_AUDIO_HP = true;

	public static final String GENERAL_THEME_NAME = "GENERAL_THEME_NAME.";
	public static final String DEFAULT_GENERAL_THEME_NAME = "ThemeDefault";

	public static final String GENERAL_CAMERA_TO_USE = "GENERAL_CAMERA_TO_USE.";
	/**
	 * The camera choice is held as an int, while GENERAL_USE_FFC just below is a separate boolean
	 * entry. Nothing in this class ties the two together, so each can change without the other.
	 */
	public static final int DEFAULT_GENERAL_CAMERA_TO_USE = 1;

	public static final String GENERAL_USE_FFC = "GENERAL_USE_FFC.";
	public static final boolean DEFAULT_GENERAL_USE_FFC = true;

	public static final String GENERAL_USE_WEB_ZOOM = "GENERAL_USE_WEB_ZOOM.";
	public static final boolean DEFAULT_GENERAL_USE_WEB_ZOOM = false;

	/**
	 * This key has no trailing dot, unlike its neighbours. The text is used exactly as written.
	 */
	public static final String GENERAL_SEND_DEVICE_INFO = "GENERAL_SEND_DEVICE_INFO";
	public static final boolean DEFAULT_GENERAL_SEND_DEVICE_INFO = false;

	public static final String GENERAL_AEC = "GENERAL_AEC.";
	public static final boolean DEFAULT_GENERAL_AEC = true;

	public static final String GENERAL_VAD = "GENERAL_VAD.";
	public static final boolean DEFAULT_GENERAL_VAD = false;

	public static final String GENERAL_NR = "GENERAL_NR.";
	public static final boolean DEFAULT_GENERAL_NR = false;

	public static final String GENERAL_AUTO_ROTATION = "GENERAL_AUTO_ROTATION.";
	public static final boolean DEFAULT_GENERAL_AUTO_ROTATION = true;

	public static final String GENERAL_ECHO_TAIL = "GENERAL_ECHO_TAIL.";
	public static final int DEFAULT_GENERAL_ECHO_TAIL = 500;

	public static final String GENERAL_USE_ECHO_TAIL_ADAPTIVE = "GENERAL_USE_ECHO_TAIL_ADAPTIVE.";
	public static final boolean DEFAULT_GENERAL_USE_ECHO_TAIL_ADAPTIVE = false;

	public static final String GENERAL_ENUM_DOMAIN = "GENERAL_ENUM_DOMAIN.";
	public static final String DEFAULT_GENERAL_ENUM_DOMAIN = "e164.org";

	public static final String GENERAL_INTERCEPT_OUTGOING_CALLS = "GENERAL_INTERCEPT_OUTGOING_CALLS.";
	public static final boolean DEFAULT_GENERAL_INTERCEPT_OUTGOING_CALLS = true;

	public static final String GENERAL_AUDIO_PLAY_LEVEL = "GENERAL_AUDIO_PLAY_LEVEL.";
	public static final String DEFAULT_GENERAL_AUDIO_PLAY_LEVEL = "Medium";

	public static final String GENERAL_NETWORK_QUALITY = "GENERAL_NETWORK_QUALITY.";
	/**
	 * Although the value is a digit, it is declared as a String, so the setting is kept as text. A
	 * reader wanting a number must parse it: "1" gives 1.
	 */
	public static final String DEFAULT_GENERAL_NETWORK_QUALITY = "1";

	public static final String DYN_MENU_EXTENDED_CHX = "DYN_MENU_EXTENDED_CHX.";
	public static final boolean DEFAULT_DYN_MENU_EXTENDED_CHX = false;

	public static final String DELETE_ACCOUNT_PROCESS_TIME = "DELETE_ACCOUNT_PROCESS_TIME.";
	/**
	 * The only long default in the GENERAL group; zero is written as an int literal and widened to
	 * long.
	 */
	public static final long DEFAULT_DELETE_ACCOUNT_PROCESS_TIME = 0;

	/**
	 * No DEFAULT_ constant is declared for this key, so its fallback is not fixed in this class.
	 */
	public static final String GENERAL_CHECK_CPU_ACTIVITY = "GENERAL_CHECK_CPU_ACTIVITY.";

	public static final String GENERAL_RETAIN_CPU_ACTIVITY = "GENERAL_RETAIN_CPU_ACTIVITY.";
	public static final boolean DEFAULT_GENERAL_RETAIN_CPU_ACTIVITY = false;

	public static final String GENERAL_FORCE_TCP_ON_3G = "GENERAL_FORCE_TCP_ON_3G.";
	public static final boolean DEFAULT_GENERAL_FORCE_TCP_ON_3G = false;

	public static final String GENERAL_MAKE_PICTURE = "GENERAL_MAKE_PICTURE.";
	public static final boolean DEFAULT_GENERAL_MAKE_PICTURE = false;

	public static final String TAKE_PICTURE = "TAKE_PICTURE.";
	public static final boolean DEFAULT_TAKE_PICTURE = false;
	/* =================================== IDENTITY ===================================== */
	public static final String IDENTITY_REMEMBER_ME = "IDENTITY_REMEMBER_ME.";
	public static final boolean DEFAULT_IDENTITY_REMEMBER_ME = false;

	public static final String IDENTITY_IMPI = "IDENTITY_IMPI.";
	public static final String DEFAULT_IDENTITY_IMPI = "SampleAccount";

	public static final String IDENTITY_IMPU = "IDENTITY_IMPU.";
	/**
	 * The IMPU default is a literal made of the sip: scheme, DEFAULT_IDENTITY_IMPI, an @ and
	 * DEFAULT_NETWORK_REALM. Because it is written out rather than built from those constants,
	 * changing the IMPI or the realm default leaves this value unchanged.
	 */
	public static final String DEFAULT_IDENTITY_IMPU = "sip:SampleAccount@voip.example";

	public static final String IDENTITY_PASSWORD = "IDENTITY_PASSWORD.";
	public static final String DEFAULT_IDENTITY_PASSWORD = "YOUR_PASSWORD_HERE";

	public static final String IDENTITY_DISPLAY_NAME = "IDENTITY_DISPLAY_NAME.";
	public static final String DEFAULT_IDENTITY_DISPLAY_NAME = "sample demo";


	/* ===================================== NETWORK ==================================== */

	public static final String NETWORK_REALM = "NETWORK_REALM.";
	public static final String DEFAULT_NETWORK_REALM = "voip.example";

	public static final String NETWORK_USE_WIFI = "NETWORK_USE_WIFI.";
	public static final boolean DEFAULT_NETWORK_USE_WIFI = true;

	public static final String NETWORK_USE_3G = "NETWORK_USE_3G.";
	public static final boolean DEFAULT_NETWORK_USE_3G = true;

	public static final String NETWORK_PCSCF_DISCOVERY = "NETWORK_PCSCF_DISCOVERY.";	
	/**
	 * Spelled "None" with a capital N, while DEFAULT_QOS_REFRESHER uses lower-case "none". Any
	 * case-sensitive comparison treats the two spellings as different.
	 */
	public static final String DEFAULT_NETWORK_PCSCF_DISCOVERY = "None";

	/**
	 * Unlike the keys around it, this string has no trailing dot and no DEFAULT_ partner. It holds
	 * text in the style of a discovery option rather than a key name.
	 */
	public final static String PCSCF_DISCOVERY_DNS_SRV = "DNS NAPTR+SRV";

	/**
	 * The host has no default here, while the port below falls back to 443. A fresh configuration
	 * therefore has a port but no host.
	 */
	public static final String NETWORK_PCSCF_HOST = "NETWORK_PCSCF_HOST.";

	public static final String NETWORK_PCSCF_PORT = "NETWORK_PCSCF_PORT.";
	public static final int DEFAULT_NETWORK_PCSCF_PORT = 443;

	public static final String NETWORK_TRANSPORT = "NETWORK_TRANSPORT.";
	public static final String DEFAULT_NETWORK_TRANSPORT = "AUTO";

	public static final String NETWORK_USE_SIGCOMP = "NETWORK_USE_SIGCOMP.";
	public static final boolean DEFAULT_NETWORK_USE_SIGCOMP = false;

	public static final String NETWORK_USE_EARLY_IMS = "NETWORK_USE_EARLY_IMS.";
	public static final boolean DEFAULT_NETWORK_USE_EARLY_IMS = false;

	public static final String NETWORK_REGISTRATION_TIMEOUT = "NETWORK_REGISTRATION_TIMEOUT.";
	public static final int DEFAULT_NETWORK_REGISTRATION_TIMEOUT = 300;

	/* ===================================== PROVISIONING ==================================== */

	public static final String PROVISIONING_LOGIN = "PROVISIONING_LOGIN.";
	public static final String DEFAULT_PROVISIONING_LOGIN = "";

	public static final String PROVISIONING_PWD = "PROVISIONING_PWD.";
	public static final String DEFAULT_PROVISIONING_PWD = "";

	/* ===================================== QOS ==================================== */

	public static final String QOS_USE_SESSION_TIMERS = "QOS_USE_SESSION_TIMERS.";
	public static final boolean DEFAULT_QOS_USE_SESSION_TIMERS = false;

	public static final String QOS_USE_ZERO_VIDEO_ARTIFACTS = "QOS_USE_ZERO_VIDEO_ARTIFACTS.";
	public static final boolean DEFAULT_QOS_USE_ZERO_VIDEO_ARTIFACTS = false;

	public static final String QOS_REFRESHER = "QOS_REFRESHER.";
	/**
	 * Lower-case "none", unlike the capitalized "None" used for DEFAULT_NETWORK_PCSCF_DISCOVERY.
	 */
	public static final String DEFAULT_QOS_REFRESHER = "none";

	public static final String QOS_SIP_CALLS_TIMEOUT = "QOS_SIP_CALLS_TIMEOUT.";
	public static final int DEFAULT_QOS_SIP_CALLS_TIMEOUT = 3600;

	public static final String QOS_PRECOND_BANDWIDTH_LEVEL = "QOS_PRECOND_BANDWIDTH_LEVEL.";
	/**
	 * The bandwidth level is kept as the enum's swigValue() int, while the other precondition
	 * defaults below are kept as toString() text. Code reading these back must use the matching
	 * type. Since these initializers call methods, they are not constant expressions: they are set
	 * when this class initializes, which also initializes the tinyWRAP enum classes.
	 */
	public static final int DEFAULT_QOS_PRECOND_BANDWIDTH_LEVEL = tmedia_bandwidth_level_t.tmedia_bl_unrestricted.swigValue();

	public static final String QOS_PRECOND_TYPE = "QOS_PRECOND_TYPE.";
	/**
	 * The default is the string form of the enum constant, so the stored value is compared or
	 * converted by that text rather than by number.
	 */
	public static final String DEFAULT_QOS_PRECOND_TYPE = tmedia_qos_stype_t.tmedia_qos_stype_none.toString();

	public static final String QOS_PRECOND_STRENGTH = "QOS_PRECOND_STRENGTH.";
	public static final String DEFAULT_QOS_PRECOND_STRENGTH = tmedia_qos_strength_t.tmedia_qos_strength_none.toString();

	public static final String QOS_PREF_VIDEO_SIZE = "QOS_PREF_VIDEO_SIZE.";
	public static final String DEFAULT_QOS_PREF_VIDEO_SIZE = tmedia_pref_video_size_t.tmedia_pref_video_size_cif.toString();

	/* ===================================== MEDIA ==================================== */

	public static final String MEDIA_PROFILE = "MEDIA_PROFILE.";
	public static final String DEFAULT_MEDIA_PROFILE = tmedia_profile_t.tmedia_profile_default.toString();

	/**
	 * The key text is "USE_HW_H264." without the MEDIA_ prefix the constant's name has. The
	 * string, not the field name, identifies the entry.
	 */
	public static final String MEDIA_USE_HW_H264 = "USE_HW_H264.";
	public static final boolean DEFAULT_MEDIA_USE_HW_H264 = false;

	public static final String MEDIA_CALL_MONITORING = "MEDIA_CALL_MONITORING.";


	public static final String MEDIA_LAN_CODECS =  "MEDIA_LAN_CODECS.";
	/**
	 * The LAN codec set is built by OR-ing the swigValue() of eleven codec ids into one int, so
	 * the setting is a mask. A codec belongs to the set when its bits are present. Adding or
	 * dropping a codec means adding or removing one OR term here.
	 */
	public static final int DEFAULT_MEDIA_LAN_CODECS =  (tdav_codec_id_t.tdav_codec_id_g722.swigValue()
			| tdav_codec_id_t.tdav_codec_id_opus.swigValue()
			| tdav_codec_id_t.tdav_codec_id_pcmu.swigValue()
			| tdav_codec_id_t.tdav_codec_id_pcma.swigValue()
			| tdav_codec_id_t.tdav_codec_id_g729ab.swigValue()
			| tdav_codec_id_t.tdav_codec_id_t140.swigValue()
			| tdav_codec_id_t.tdav_codec_id_red.swigValue()
			| tdav_codec_id_t.tdav_codec_id_h264_bp.swigValue()
			| tdav_codec_id_t.tdav_codec_id_h264_android_mediacodec.swigValue()
			| tdav_codec_id_t.tdav_codec_id_h263.swigValue()
			| tdav_codec_id_t.tdav_codec_id_vp8.swigValue()
			);

	public static final String MEDIA_GSM_CODECS = "MEDIA_GSM_CODECS.";
	/**
	 * The GSM mask holds seven of the LAN set's codec ids. It leaves out g722, opus, h263 and vp8,
	 * and keeps g729ab, pcmu, pcma, t140, red and both H.264 variants.
	 */
	public static final int DEFAULT_MEDIA_GSM_CODECS = (
			tdav_codec_id_t.tdav_codec_id_g729ab.swigValue()
					| tdav_codec_id_t.tdav_codec_id_pcmu.swigValue()
					| tdav_codec_id_t.tdav_codec_id_pcma.swigValue()
					| tdav_codec_id_t.tdav_codec_id_t140.swigValue()
					| tdav_codec_id_t.tdav_codec_id_red.swigValue()
					| tdav_codec_id_t.tdav_codec_id_h264_bp.swigValue()
					| tdav_codec_id_t.tdav_codec_id_h264_android_mediacodec.swigValue()
	);


	/**
	 * Gain defaults to 0, but the attenuation key that follows has no default in this class. The
	 * same holds for the consumer pair further down.
	 */
	public static final String MEDIA_AUDIO_PRODUCER_GAIN = "MEDIA_AUDIO_PRODUCER_GAIN.";
	public static final int DEFAULT_MEDIA_AUDIO_PRODUCER_GAIN = 0;

	public static final String MEDIA_AUDIO_PRODUCER_ATTENUATION = "MEDIA_AUDIO_PRODUCER_ATTENUATION.";

	public static final String MEDIA_AUDIO_CONSUMER_GAIN = "MEDIA_AUDIO_CONSUMER_GAIN.";
	public static final int DEFAULT_MEDIA_AUDIO_CONSUMER_GAIN = 0;

	public static final String MEDIA_AUDIO_CONSUMER_ATTENUATION = "MEDIA_AUDIO_CONSUMER_ATTENUATION.";

	public static final String MEDIA_AUDIO_RESAMPLER_QUALITY = "MEDIA_AUDIO_RESAMPLER_QUALITY.";
	public static final int DEFAULT_MEDIA_AUDIO_RESAMPLER_QUALITY = 0;

	/* =================================== NATT ===================================== */

	public static final String NATT_USE_STUN = "NATT_USE_STUN.";
	public static final boolean DEFAULT_NATT_USE_STUN = false;

	public static final String NATT_STUN_DISCO = "NATT_STUN_DISCO.";
	public static final boolean DEFAULT_NATT_STUN_DISCO = false;

	public static final String NATT_STUN_SERVER = "NATT_STUN_SERVER.";
	public static final String DEFAULT_NATT_STUN_SERVER = "numb.viagenie.ca";

	public static final String NATT_STUN_PORT = "NATT_STUN_PORT.";
	/**
	 * 3478 is the standard STUN port. The server name above and this port are separate entries, so
	 * changing one does not touch the other.
	 */
	public static final int DEFAULT_NATT_STUN_PORT = 3478;

	public static final String NATT_USE_ICE = "NATT_USE_ICE.";
	public static final boolean DEFAULT_NATT_USE_ICE = false;

	public static final String NATT_HACK_AOR = "NATT_HACK_AOR.";
	public static final boolean DEFAULT_NATT_HACK_AOR = false;

	public static final String NATT_HACK_AOR_TIMEOUT = "NATT_HACK_AOR_TIMEOUT.";
	public static final int DEFAULT_NATT_HACK_AOR_TIMEOUT = 4000;

	/* ===================================== SECURITY ==================================== */

	public static final String SU_MODE = "SU_MODE.";
	public static final boolean DEFAULT_SU_MODE = false;

	public static final String SECURITY_SRTP_MODE = "SECURITY_SRTP_MODE.";
	/**
	 * Both SRTP defaults are enum toString() text: mode starts at the none constant and type at
	 * the sdes constant.
	 */
	public static final String DEFAULT_SECURITY_SRTP_MODE = tmedia_srtp_mode_t.tmedia_srtp_mode_none.toString();

	public static final String SECURITY_SRTP_TYPE = "SECURITY_SRTP_TYPE.";
	public static final String DEFAULT_SECURITY_SRTP_TYPE = tmedia_srtp_type_t.tmedia_srtp_type_sdes.toString();

	public static final String SECURITY_IMSAKA_AMF = "SECURITY_IMSAKA_AMF.";
	public static final String DEFAULT_SECURITY_IMSAKA_AMF = "0x0000";

	public static final String SECURITY_IMSAKA_OPID = "SECURITY_IMSAKA_OPID.";
	public static final String DEFAULT_SECURITY_IMSAKA_OPID = "0x00000000000000000000000000000000";

	public static final String SECURITY_TLS_CA_FILE_PATH = "SECURITY_TLS_CA_FILE_PATH.";
	/**
	 * Both TLS file defaults are single file names after a leading slash. The public-key path key
	 * below has no default in this class.
	 */
	public static final String DEFAULT_SECURITY_TLS_CA_FILE_PATH = "/certificate.pem";

	public static final String SECURITY_TLS_PRIVKEY_FILE_PATH = "SECURITY_TLS_PRIVKEY_FILE_PATH.";
	public static final String DEFAULT_SECURITY_TLS_PRIVKEY_FILE_PATH = "/private.pem";

	public static final String SECURITY_TLS_PUBKEY_FILE_PATH = "SECURITY_TLS_PUBKEY_FILE_PATH.";

	public static final String SECURITY_TLS_VERIFY_CERTS = "SECURITY_TLS_VERIFY_CERTS.";
	public static final boolean DEFAULT_SECURITY_TLS_VERIFY_CERTS = false;

	/* =================================== APPLICATION ===================================== */

	// Application version
	public static final String IVES_DJANAH_VERSION = "IVES_DJANAH_VERSION.";

	public static final String IVES_DJANAH_OVERRIDE_MEDIA_TYPE = "IVES_DJANAH_OVERRIDE_MEDIA_TYPE.";
	public static final String DEFAULT_IVES_DJANAH_OVERRIDE_MEDIA_TYPE = "";

	public static final String IVES_DJANAH_COMMUNICATION_MODE = "IVES_DJANAH_COMMUNICATION_MODE.";
	public static final String DEFAULT_IVES_DJANAH_COMMUNICATION_MODE = "";

	public static final String IVES_DJANAH_COMMUNICATION_MODE_IMAGES = "IVES_DJANAH_COMMUNICATION_MODE_IMAGES.";

	public static final String IVES_DJANAH_COMMUNICATION_MODE_LIST = "IVES_DJANAH_COMMUNICATION_MODE_LIST.";

	public static final String IVES_CAMERA_ROTATED_LIST = "IVES_CAMERA_ROTATED_LIST.";

	public static final String IVES_CONTACT_PROVIDER = "IVES_CONTACT_PROVIDER";
	public static final String IVES_CONTACT_SORT_METHOD = "IVES_CONTACT_SORT_METHOD";

	public static final String IVES_CALL_HISTORY_HASH = "IVES_CALL_HISTORY_HASH.";
	public static final String IVES_CALL_HISTORY_HASH_LENGTH = "IVES_CALL_HISTORY_HASH_LENGTH.";

	public static final String IVES_TCHAT_FONT_BACK_COLOR = "IVES_TCHAT_FONT_BACK_COLOR.";
	/**
	 * 4294967295 is 0xFFFFFFFF, all 32 low bits set, and fits only because the type is long. Cast
	 * to int it becomes -1.
	 */
	public static final long DEFAULT_IVES_TCHAT_FONT_BACK_COLOR = 4294967295L;

	public static final String IVES_TCHAT_FONT_COLOR = "IVES_TCHAT_FONT_COLOR.";
	/**
	 * -16777216 is the signed 32-bit reading of 0xFF000000. Held as a long it is negative, while
	 * the back colour default above is positive, even though both fit the same 32 bits.
	 */
	public static final long DEFAULT_IVES_TCHAT_FONT_COLOR = -16777216L;

	/**
	 * The _SAVED key is a separate entry from IVES_TCHAT_FONT_COLOR. It has no default, and
	 * nothing here copies one into the other.
	 */
	public static final String IVES_TCHAT_FONT_COLOR_SAVED = "IVES_TCHAT_FONT_COLOR_SAVED.";

	public static final String IVES_SECOND_TCHAT_FONT_COLOR = "IVES_SECOND_TCHAT_FONT_COLOR.";
	public static final long DEFAULT_IVES_SECOND_TCHAT_FONT_COLOR = -16777216L;

	public static final String IVES_SECOND_TCHAT_FONT_BACK_COLOR = "IVES_SECOND_TCHAT_FONT_BACK_COLOR.";
	public static final long DEFAULT_IVES_SECOND_TCHAT_FONT_BACK_COLOR = 4294967295L;

	public static final String IVES_TCHAT_FONT_SIZE = "IVES_TCHAT_FONT_SIZE.";
	/**
	 * The only float default in the class; the f suffix keeps the literal a float rather than a
	 * double.
	 */
	public static final float DEFAULT_IVES_TCHAT_FONT_SIZE = 14f;

	public static final String IVES_TCHAT_FONT_SIZE_SAVED = "IVES_TCHAT_FONT_SIZE_SAVED.";

	public static final String IVES_HASHTEMP = "IVES_HASHTEMP.";

	public static final String IVES_KEEP_PRODUCER_RATIO = "IVES_KEEP_PRODUCER_RATIO.";
	public static final boolean DEFAULT_IVES_KEEP_PRODUCER_RATIO = false;

	public static final String IVES_EMAIL = "IVES_EMAIL.";
	public static final String DEFAULT_IVES_EMAIL = "";

	public static final String IVES_EMERGENCY_NUM = "IVES_EMERGENCY_NUM.";

	public static final String IVES_PREPAID_BALANCE = "IVES_PREPAID_BALANCE.";

	public static final String IVES_PREPAID_BALANCE_STATUS = "IVES_PREPAID_BALANCE_STATUS.";

	// Call center
	public static final String IVES_CALL_CENTER_WAITING_USERS = "IVES_CALL_CENTER_WAITING_USERS.";
	/**
	 * Both call-center defaults are int zero. The schedule key below has no default.
	 */
	public static final int DEFAULT_IVES_CALL_CENTER_WAITING_USERS = 0;

	public static final String IVES_CALL_CENTER_AVAILABILITY = "IVES_CALL_CENTER_AVAILABILITY.";
	public static final int DEFAULT_IVES_CALL_CENTER_AVAILABILITY = 0;

	public static final String IVES_DJANAH_CALL_CENTER_SCHEDULE = "IVES_DJANAH_CALL_CENTER_SCHEDULE.";

	// Hide number or no
	public static final String IVES_HIDE_NUMBER_ONCE = "IVES_HIDE_NUMBER_ONCE.";
	/**
	 * Once and every-time hiding are two independent keys, so both can hold values at the same
	 * time.
	 */
	public static final String IVES_HIDE_NUMBER_EVERYTIME = "IVES_HIDE_NUMBER_EVERYTIME.";

	public static final String IVES_REST_API = "IVES_REST_API.";

	public static final String IVES_SERVICE_API = "IVES_SERVICE_API.";

	public static final String IVES_LAST_SCREEN_DISPLAYED = "IVES_LAST_SCREEN_DISPLAYED.";

	// Hide sound meter
	public static final String IVES_HIDE_SOUND_METER = "IVES_HIDE_SOUND_METER.";

	/**
	 * This key has no trailing dot, while the three audio-state keys after it do. Each of the four
	 * is its own entry.
	 */
	public static final String IVES_REMEMBER_AUDIO_STATE = "IVES_REMEMBER_AUDIO_STATE";
	public static final String IVES_MIC_MUTED = "IVES_MIC_MUTED.";
	public static final String IVES_SPEAKERPHONE_ON = "IVES_SPEAKERPHONE_ON.";
	public static final String IVES_HP_MUTED = "IVES_HP_MUTED.";

	public static final String IVES_FLASHING = "IVES_FLASHING.";

	// FCM token
	public static final String IVES_FCM_TOKEN = "IVES_FCM_TOKEN";

	/**
	 * Written without a trailing dot, like IVES_FCM_TOKEN above it.
	 */
	public static final String IVES_BACKGROUND_RESTRICTED_WARNING_DISPLAYED = "IVES_BACKGROUND_RESTRICTED_WARNING_DISPLAYED";

	// RCS
	public static final String RCS_USE_MWI = "RCS_USE_MWI.";
	public static final boolean DEFAULT_RCS_USE_MWI = false;

	public static final String RCS_USE_PRESENCE = "RCS_USE_PRESENCE.";
	public static final boolean DEFAULT_RCS_USE_PRESENCE = false;

	public static final String RCS_SMSC = "RCS_SMSC.";
	public static final String DEFAULT_RCS_SMSC = "sip:+331000000000@fenvavia.org";

	// XCAP
	public static final String XCAP_ENABLED = "XCAP_ENABLED.";
	public static final boolean DEFAULT_XCAP_ENABLED = false;

	// locations
	public static final String IVES_LOCATION_TS = "IVES_LOCATION_TS.";
	/**
	 * The location keys, from the timestamp through the request count, form a group with no
	 * defaults in this class. Each coordinate, the accuracy and the count are stored under
	 * separate keys.
	 */
	public static final String IVES_LOCATION_REQUIRED = "IVES_LOCATION_REQUIRED.";
	public static final String IVES_LOCATION_LATITUDE = "IVES_LOCATION_LATITUDE.";
	public static final String IVES_LOCATION_LONGITUDE = "IVES_LOCATION_LONGITUDE.";
	public static final String IVES_LOCATION_ACCURACY = "IVES_LOCATION_ACCURACY.";
	public static final String IVES_LOCATION_REQUEST_COUNT = "IVES_LOCATION_REQUEST_COUNT.";

	public static final String IVES_IS_FIRST_LAUNCH = "IVES_IS_FIRST_LAUNCH.";
	/**
	 * Defaults to true, so whenever the default is the value used, the launch counts as a first
	 * launch.
	 */
	public static final boolean DEFAULT_IVES_IS_FIRST_LAUNCH = true;

	public static final String IVES_SEND_EVENT_2_SERVICE = "IVES_SEND_EVENT_2_SERVICE.";
	public static final boolean DEFAULT_IVES_SEND_EVENT_2_SERVICE = false;

	// Stack version
	public static final String IVES_STACK_VERSION = "IVES_STACK_VERSION.";

	public static final String IVES_VIDEO_MESSAGES_NUMBER = "IVES_VIDEO_MESSAGES_NUMBER.";

	// Contacts
	public static final String IVES_DJANAH_CONTACTS_VERSION = "IVES_DJANAH_CONTACTS_VERSION.";
	public static final String DEFAULT_IVES_DJANAH_CONTACTS_VERSION = "0";

	// Video calls divert duration
	public static final String IVES_VIDEO_MAIL_DIVERT_DURATION = "IVES_VIDEO_MAIL_DIVERT_DURATION.";


	// Media capabilities
	public static final String IVES_LOCAL_PREFERRED_MEDIA_PRESENTATION = "IVES_LOCAL_PREFERRED_MEDIA_PRESENTATION.";
	/**
	 * Local and remote preferences share the same default text but are separate keys. Changing one
	 * default does not change the other.
	 */
	public static final String DEFAULT_IVES_LOCAL_PREFERRED_MEDIA_PRESENTATION = "AudioVideoT140";
	public static final String IVES_REMOTE_PREFERRED_MEDIA_PRESENTATION = "IVES_REMOTE_PREFERRED_MEDIA_PRESENTATION.";
	public static final String DEFAULT_IVES_REMOTE_PREFERRED_MEDIA_PRESENTATION = "AudioVideoT140";

	public static final String IVES_RUN_MODE = "IVES_RUN_MODE.";

	public static final String IVES_EXTENDED_HEADER = "IVES_EXTENDED_HEADER.";
	public static final boolean DEFAULT_IVES_EXTENDED_HEADER = false;


}
