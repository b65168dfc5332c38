package org.fenvavia.ngn.services;

public interface INgnNetworkService extends INgnBaseService {
	/**
	 * True when the device has a usable network connection.
	 */
	boolean IsConnected();

	/**
	 * The local address used to reach the network, "" when none can be found.
	 */
	String getLocalIP();

	/**
	 * "ipv4" or "ipv6", after the local address.
	 */
	String getLocalIPversion();

	int getMTU();

	/**
	 * Looks the local address up again, for instance when the proxy stops answering.
	 */
	void forceLocalIpRefresh();

	String getMacAdress();

	/**
	 * The host the local address is looked up against.
	 */
	void setDefaultHost(String host);
}
