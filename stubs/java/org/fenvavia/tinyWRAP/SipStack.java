/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): the SIP stack. It keeps the identity and the outbound proxy it is given (the network here needs none of the other settings) and, once started, carries the sessions' requests to the network that FarEnd plays; every answer comes back through the SipCallback on the event thread. */
package org.fenvavia.tinyWRAP;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipStack {
	/** Time for a request to reach the network and its answer to come back. */
	static final long ROUND_TRIP_MS = 20;

	private static SipStack sStack; // the stack the far end reaches

	private final SipCallback mCallback;
	private DDebugCallback mDebugCallback;
	private String mRealm, mImpi, mImpu;
	private String mProxyHost, mProxyTransport;
	private int mProxyPort;
	private volatile boolean mStarted;
	volatile String mRegisteredUri; // the address of record the registrar binds, null when not registered
	volatile RegistrationSession mRegistration; // the session registered, null when not registered
	final List<InviteSession> mCalls = new CopyOnWriteArrayList<>(); // calls not yet terminated

	public SipStack(SipCallback callback, String realmUri, String impiString, String impuUri) {
		mCallback = callback;
		setRealm(realmUri);
		setIMPI(impiString);
		setIMPU(impuUri);
		sStack = this;
	}

	public boolean setDebugCallback(DDebugCallback callback) {
		mDebugCallback = callback;
		return true;
	}

	public boolean setRealm(String realmUri) {
		if (realmUri == null || realmUri.isEmpty()) {
			return false;
		}
		mRealm = realmUri;
		return true;
	}

	public boolean setIMPI(String impi) {
		if (impi == null || impi.isEmpty()) {
			return false;
		}
		mImpi = impi;
		return true;
	}

	/** The public identity: a sip:, sips: or tel: URI. */
	public boolean setIMPU(String impuUri) {
		if (impuUri == null || !impuUri.matches("(?i)(sips?|tel):.+")) {
			return false;
		}
		mImpu = impuUri;
		return true;
	}

	public boolean setPassword(String password) {
		return true;
	}

	public boolean setAMF(String amf) {
		return true;
	}

	public boolean setOperatorId(String operatorId) {
		return true;
	}

	/** The outbound proxy; a null host means it is discovered. The transport is udp, tcp or tls. */
	public boolean setProxyCSCF(String host, int port, String transport, String ipVersion) {
		if (transport == null || !transport.matches("(?i)udp|tcp|tls")) {
			return false;
		}
		mProxyHost = host;
		mProxyPort = port;
		mProxyTransport = transport;
		return true;
	}

	public boolean setLocalIP(String ip) {
		if (ip == null) {
			return false;
		}
		return true;
	}

	/** A null server turns STUN off. */
	public boolean setSTUNServer(String server, int port) {
		return true;
	}

	public boolean setSSLCertificates(String privateKey, String publicKey, String caKey, boolean verify) {
		return true;
	}

	public boolean setDnsDiscovery(boolean enabled) {
		return true;
	}

	public boolean setEarlyIMS(boolean enabled) {
		return true;
	}

	/** The audio/video codecs offered in calls, a set of tdav_codec_id_t bits. */
	public static boolean setCodecs_2(long codecs) {
		return true;
	}

	/** Whether the stack has what it needs to start: a callback, a realm and both identities. */
	public boolean isValid() {
		return mCallback != null && mRealm != null && mImpi != null && mImpu != null;
	}

	/** Starts the stack; StackEvent 951 tells when it runs. */
	public boolean start() {
		if (!isValid()) {
			return false;
		}
		debug("start, proxy " + mProxyHost + ":" + mProxyPort + " over " + mProxyTransport);
		post(0, () -> {
			mStarted = true;
			mCallback.OnStackEvent(new StackEvent(tinyWRAPConstants.tsip_event_code_stack_started, "Stack started"));
		});
		return true;
	}

	/**
	 * Stops the stack: its calls end (DialogEvent 903), the registration is dropped, then StackEvent
	 * 953, then the registration's dialog reports its end (903). As in the native engine, the stop runs
	 * on the stack's own thread, not behind the event callback that may be waiting for it.
	 */
	public boolean stop() {
		debug("stop");
		new Thread(() -> {
			for (InviteSession call : mCalls) {
				call.terminated(null);
			}
			final RegistrationSession registration = mRegistration;
			mRegistration = null;
			mRegisteredUri = null;
			mStarted = false;
			mCallback.OnStackEvent(new StackEvent(tinyWRAPConstants.tsip_event_code_stack_stopped, "Stack stopped"));
			if (registration != null) {
				mCallback.OnDialogEvent(new DialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminated, "Dialog terminated", registration, null));
			}
		}, "tinyWRAP-stack").start();
		return true;
	}

	/** The identity the registrar asserted for this user, null until registered. */
	public String getPreferredIdentity() {
		return mRegisteredUri;
	}

	/** DNS SRV lookup; the network here publishes no SRV records, so there is no answer (null). */
	public String dnsSrv(String service, int[] port) {
		debug("DNS SRV " + service + ": no record");
		return null;
	}

	/** ENUM lookup; the network here publishes no NAPTR records, so there is no answer (null). */
	public String dnsENUM(String service, String e164Number, String domain) {
		debug("ENUM " + service + " " + e164Number + " in " + domain + ": no record");
		return null;
	}

	// ---- for the sessions and the far end ----

	static SipStack current() {
		return sStack;
	}

	boolean isStarted() {
		return mStarted;
	}

	SipCallback callback() {
		return mCallback;
	}

	String impu() {
		return mImpu;
	}

	/** The call the far end is in: the latest one not yet terminated. */
	InviteSession currentCall() {
		InviteSession last = null;
		for (InviteSession call : mCalls) {
			last = call;
		}
		return last;
	}

	void post(long delayMs, Runnable task) {
		EventThread.post(delayMs, task);
	}

	void debug(String message) {
		if (mDebugCallback != null) {
			mDebugCallback.OnDebugInfo(message);
		}
	}
}
