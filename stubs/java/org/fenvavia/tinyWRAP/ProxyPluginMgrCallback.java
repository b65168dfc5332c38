/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): told, on the event thread, when a call's media create and destroy their plugins. */
package org.fenvavia.tinyWRAP;

import java.math.BigInteger;

public class ProxyPluginMgrCallback {
	public ProxyPluginMgrCallback() {
	}

	/** A plugin exists; find it with ProxyPluginMgr and set its callback now: prepare and start follow. */
	public int OnPluginCreated(BigInteger id, twrap_proxy_plugin_type_t type) {
		return 0;
	}

	/** The plugin has been stopped and is gone. */
	public int OnPluginDestroyed(BigInteger id, twrap_proxy_plugin_type_t type) {
		return 0;
	}

	public void delete() {
	}
}
