package org.fenvavia.ngn.services.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnNetworkEventArgs;
import org.fenvavia.ngn.events.NgnNetworkEventTypes;
import org.fenvavia.ngn.services.INgnNetworkService;
import org.fenvavia.utils.NgnObservable;
import org.fenvavia.utils.NgnObserver;

/**
 * Follows the device's connectivity once started: each change of connection state is told to the
 * observers (a CONNECTION_STATE) and broadcast (ACTION_NETWORK_EVENT). The local address is the one
 * the device uses to reach the default host.
 */
public class NgnNetworkService extends NgnBaseService implements INgnNetworkService, NgnObservable {
	private static final String TAG = NgnNetworkService.class.getCanonicalName();
	private static final int DEFAULT_MTU = 1500;
	private static final int SIP_PORT = 5060;

	public enum CONNECTION_STATE {
		CONNECTED,
		DISCONNECTED
	}

	private final List<NgnObserver> mObservers = new CopyOnWriteArrayList<>();
	private BroadcastReceiver mNetworkWatcher;
	private CONNECTION_STATE mConnectionState;
	private String mDefaultHost;
	private String mLocalIP;

	public NgnNetworkService() {
		super();
	}

	@Override
	public boolean start() {
		Log.d(TAG, "starting...");
		if (mNetworkWatcher == null) {
			mNetworkWatcher = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					onConnectivityChanged();
				}
			};
			NgnApplication.getContext().registerReceiver(mNetworkWatcher, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		onConnectivityChanged();
		return true;
	}

	@Override
	public boolean stop() {
		Log.d(TAG, "stopping...");
		if (mNetworkWatcher != null) {
			NgnApplication.getContext().unregisterReceiver(mNetworkWatcher);
			mNetworkWatcher = null;
		}
		mConnectionState = null;
		return true;
	}

	private void onConnectivityChanged() {
		final CONNECTION_STATE state = IsConnected() ? CONNECTION_STATE.CONNECTED : CONNECTION_STATE.DISCONNECTED;
		synchronized (this) {
			if (state == mConnectionState) {
				return;
			}
			mConnectionState = state;
			mLocalIP = null;
		}
		Log.d(TAG, "Network " + state);
		notifyObservers(state);

		final Intent intent = new Intent(NgnNetworkEventArgs.ACTION_NETWORK_EVENT);
		intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnNetworkEventArgs(state == CONNECTION_STATE.CONNECTED
				? NgnNetworkEventTypes.NETWORK_CONNECTED : NgnNetworkEventTypes.NETWORK_DISCONNECTED));
		NgnApplication.getContext().sendBroadcast(intent);
	}

	@Override
	public boolean IsConnected() {
		final NetworkInfo networkInfo = NgnApplication.getConnectivityManager().getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	@Override
	public synchronized String getLocalIP() {
		if (mLocalIP == null) {
			mLocalIP = lookUpLocalIP();
			Log.d(TAG, "Local IP: " + mLocalIP);
		}
		return mLocalIP;
	}

	/**
	 * The address a datagram to the default host would leave from (no packet is sent), else the
	 * first address of an active interface, IPv4 first; "" when there is none.
	 */
	private String lookUpLocalIP() {
		if (mDefaultHost != null) {
			try (DatagramSocket socket = new DatagramSocket()) {
				socket.connect(InetAddress.getByName(mDefaultHost), SIP_PORT);
				final InetAddress address = socket.getLocalAddress();
				if (address != null && !address.isAnyLocalAddress()) {
					return toString(address);
				}
			} catch (Exception e) {
				Log.w(TAG, "Cannot reach " + mDefaultHost + ": " + e.getMessage());
			}
		}
		String ipv6 = null;
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!networkInterface.isUp() || networkInterface.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						return toString(address);
					}
					if (ipv6 == null && address instanceof Inet6Address && !address.isLinkLocalAddress()) {
						ipv6 = toString(address);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot list the network interfaces: " + e.getMessage());
		}
		return ipv6 == null ? "" : ipv6;
	}

	private static String toString(InetAddress address) {
		final String host = address.getHostAddress();
		final int scope = host.indexOf('%');
		return scope < 0 ? host : host.substring(0, scope);
	}

	@Override
	public String getLocalIPversion() {
		return getLocalIP().contains(":") ? "ipv6" : "ipv4";
	}

	@Override
	public int getMTU() {
		try {
			final NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(getLocalIP()));
			if (networkInterface != null && networkInterface.getMTU() > 0) {
				return networkInterface.getMTU();
			}
		} catch (Exception e) {
			Log.w(TAG, "No MTU for " + mLocalIP + ": " + e.getMessage());
		}
		return DEFAULT_MTU;
	}

	@Override
	public synchronized void forceLocalIpRefresh() {
		mLocalIP = null;
		getLocalIP();
	}

	/**
	 * The Wi-Fi hardware address, "aa:bb:cc:dd:ee:ff".
	 */
	@Override
	public String getMacAdress() {
		try {
			final NetworkInterface wlan = NetworkInterface.getByName("wlan0");
			if (wlan != null && wlan.getHardwareAddress() != null) {
				final StringBuilder mac = new StringBuilder();
				for (byte b : wlan.getHardwareAddress()) {
					if (mac.length() > 0) {
						mac.append(':');
					}
					mac.append(String.format("%02x", b));
				}
				return mac.toString();
			}
		} catch (Exception e) {
			Log.w(TAG, "No wlan0 address: " + e.getMessage());
		}
		final WifiManager wifiManager = (WifiManager) NgnApplication.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null && wifiManager.getConnectionInfo() != null && wifiManager.getConnectionInfo().getMacAddress() != null) {
			return wifiManager.getConnectionInfo().getMacAddress();
		}
		return "";
	}

	@Override
	public synchronized void setDefaultHost(String host) {
		mDefaultHost = host;
		mLocalIP = null;
	}

	//  START Observable methods implementation
	@Override
	public void registerObserver(final NgnObserver observer) {
		if (!mObservers.contains(observer)) {
			mObservers.add(observer);
		}
	}

	@Override
	public void unregisterObserver(final NgnObserver observer) {
		mObservers.remove(observer);
	}

	@Override
	public void deleteAllObservers() {
		mObservers.clear();
	}

	@Override
	public void notifyObservers(final Object state) {
		for (final NgnObserver observer : mObservers) {
			try {
				observer.onChanged(state);
			} catch (final Exception e) {
				Log.e(TAG, "notifyObservers: Exception= " + e.getMessage());
			}
		}
	}
	// END Observable methods implementation
}
