package org.fenvavia.ngn.sip;

/**
 * The settings the SIP service registers with, read from the configuration.
 */
public class NgnSipPrefrences {
	private String mIMPI;
	private String mIMPU;
	private String mRealm;
	private String mIPVersion;
	private String mPcscfHost;
	private int mPcscfPort;
	private String mTransport;
	private boolean mHackAoR;

	public String getIMPI() {
		return mIMPI;
	}

	public void setIMPI(String impi) {
		mIMPI = impi;
	}

	public String getIMPU() {
		return mIMPU;
	}

	public void setIMPU(String impu) {
		mIMPU = impu;
	}

	public String getRealm() {
		return mRealm;
	}

	public void setRealm(String realm) {
		mRealm = realm;
	}

	public String getIPVersion() {
		return mIPVersion;
	}

	public void setIPVersion(String ipVersion) {
		mIPVersion = ipVersion;
	}

	/**
	 * Null when the proxy is to be discovered.
	 */
	public String getPcscfHost() {
		return mPcscfHost;
	}

	public void setPcscfHost(String pcscfHost) {
		mPcscfHost = pcscfHost;
	}

	public int getPcscfPort() {
		return mPcscfPort;
	}

	public void setPcscfPort(int pcscfPort) {
		mPcscfPort = pcscfPort;
	}

	public String getTransport() {
		return mTransport;
	}

	public void setTransport(String transport) {
		mTransport = transport;
	}

	/** The local address, XCAP, presence and MWI are set by the SIP service and read by nothing. */
	public void setLocalIP(String localIP) {
	}

	public boolean isHackAoR() {
		return mHackAoR;
	}

	public void setHackAoR(boolean hackAoR) {
		mHackAoR = hackAoR;
	}

	public void setXcapEnabled(boolean xcapEnabled) {
	}

	public void setPresenceEnabled(boolean presenceEnabled) {
	}

	public void setMWI(boolean mwi) {
	}
}
