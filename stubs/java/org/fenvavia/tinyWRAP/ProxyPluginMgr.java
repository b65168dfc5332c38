/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): the media plugins of the running calls, by id, and the callback told of them. */
package org.fenvavia.tinyWRAP;

import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProxyPluginMgr {
	private static ProxyPluginMgr sInstance;
	private static final Map<BigInteger, ProxyPlugin> sPlugins = new ConcurrentHashMap<>();

	private final ProxyPluginMgrCallback mCallback;

	private ProxyPluginMgr(ProxyPluginMgrCallback callback) {
		mCallback = callback;
	}

	/** Sets the callback told of the plugins from now on. */
	public static synchronized ProxyPluginMgr createInstance(ProxyPluginMgrCallback callback) {
		sInstance = new ProxyPluginMgr(callback);
		return sInstance;
	}

	public static synchronized ProxyPluginMgr getInstance() {
		return sInstance;
	}

	public ProxyVideoProducer findVideoProducer(BigInteger id) {
		final ProxyPlugin plugin = sPlugins.get(id);
		return plugin instanceof ProxyVideoProducer ? (ProxyVideoProducer) plugin : null;
	}

	public ProxyVideoConsumer findVideoConsumer(BigInteger id) {
		final ProxyPlugin plugin = sPlugins.get(id);
		return plugin instanceof ProxyVideoConsumer ? (ProxyVideoConsumer) plugin : null;
	}

	static void attach(ProxyPlugin plugin, twrap_proxy_plugin_type_t type) {
		sPlugins.put(plugin.getId(), plugin);
		final ProxyPluginMgr manager = getInstance();
		if (manager != null && manager.mCallback != null) {
			manager.mCallback.OnPluginCreated(plugin.getId(), type);
		}
	}

	static void detach(ProxyPlugin plugin, twrap_proxy_plugin_type_t type) {
		sPlugins.remove(plugin.getId());
		final ProxyPluginMgr manager = getInstance();
		if (manager != null && manager.mCallback != null) {
			manager.mCallback.OnPluginDestroyed(plugin.getId(), type);
		}
	}
}
