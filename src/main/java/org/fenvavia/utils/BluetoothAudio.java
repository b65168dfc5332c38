/*
 * Keeps one process-wide Bluetooth SCO audio session. getSession builds it lazily; the constructor
 * registers a broadcast receiver for SCO and ACL events and starts SCO when the adapter reports a
 * bonded device. The receiver moves mAvailable between three states under the instance lock.
 * enable records the wanted routing in mMode, which is applied at once when connected or later
 * when the receiver sees CONNECTED. releaseSession unregisters the receiver, stops SCO unless
 * disconnected and clears the singleton, so the next getSession builds a fresh session.
 */
package org.fenvavia.utils;

import java.util.Set;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import org.fenvavia.ngn.NgnApplication;

public class BluetoothAudio  {
	private static String TAG = BluetoothClass.class.getCanonicalName();

	// A valid bluetooth audio Session
	private static BluetoothAudio mBluetooth = null;
	private BluetoothAdapter mBluetoothAdapter;
	private AudioManager mAudioManager;
	/**
	 * The requested routing, which can differ from the actual one; it is pushed to AudioManager
	 * only when the link is CONNECTED.
	 */
	private boolean mMode = false;

	/**
	 * CONNECTING and CONNECTED both count as available, but only CONNECTED lets enable call
	 * setBluetoothScoOn directly.
	 */
	private enum state {STATE_DISCONNECT,STATE_CONNECTING,STATE_CONNECTED};

	/**
	 * Written by the receiver and by the synchronized methods, always while holding this
	 * instance's lock.
	 */
	private state mAvailable = state.STATE_DISCONNECT;
	private BroadcastReceiver mBluetoothWatcher = null;

	private BluetoothAudio()
	{
		Log.d(TAG, "Instanciate bluetooth manager");

		// create and register
		if (mBluetoothWatcher == null){
			Log.d(TAG, "Create bluetooth manager");
			IntentFilter filter = new IntentFilter();
			filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
			// The extra SCO update action is only filtered for on API 14 and above.
			if(NgnApplication.getSDKVersion()>= 14){
				filter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
			} 
			filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
			filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			mBluetoothWatcher = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) { 
					String action = intent.getAction(); 
					Log.d(TAG, "Bluetooth received action" + action);
					// -1 falls into the default branch: on SDK below 14, ACL_DISCONNECTED leaves
					// -1 here and ends as STATE_DISCONNECT.
					int scoState = -1;
					if("android.bluetooth.device.action.ACL_CONNECTED".equals(action))
					{
						// an ACL link alone carries no SCO audio
						return;
					}
					if(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(action))
					{
						scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
					}
					else if (NgnApplication.getSDKVersion()>= 14)
					{
						if ("android.media.ACTION_SCO_AUDIO_STATE_UPDATED".equals(action))
						{
							scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
						}
						else if("android.bluetooth.device.action.ACL_CONNECTED".equals(action))
						{
							scoState = AudioManager.SCO_AUDIO_STATE_CONNECTED;
						}
						else if("android.bluetooth.device.action.ACL_DISCONNECTED".equals(action))
						{
							scoState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
						}
					}
					// anything other than connected/connecting counts as disconnected
					synchronized (BluetoothAudio.this) {
					switch(scoState){
					case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
					default:
						Log.d(TAG, "BT SCO DISCONNECTED"); 
						mAvailable = state.STATE_DISCONNECT;
						break;
					case AudioManager.SCO_AUDIO_STATE_CONNECTED:
						Log.d(TAG, "BT SCO CONNECTED");
						mAvailable = state.STATE_CONNECTED;
						// Applies a pending request: enable(true) called while CONNECTING only
						// sets mMode, and routing switches here.
						mAudioManager.setBluetoothScoOn(mMode);
						break;
					case AudioManager.SCO_AUDIO_STATE_CONNECTING :              
						Log.d(TAG, "BT SCO CONNECTING");                	
						mAvailable = state.STATE_CONNECTING;
						break;
					}
					}
				}
			};

			// Registered on the application context; releaseSession must unregister it.
			NgnApplication.getContext().registerReceiver(mBluetoothWatcher, filter);
		}

		mBluetoothAdapter  = BluetoothAdapter.getDefaultAdapter();
		mAudioManager = NgnApplication.getAudioManager();
		mMode = false;
		mAvailable = state.STATE_DISCONNECT;
		// The state is set to CONNECTING before any broadcast arrives; if startBluetoothSco throws
		// NullPointerException it stays DISCONNECT.
		if(detectDevice()){
			try {
				mAudioManager.startBluetoothSco();
				mAvailable = state.STATE_CONNECTING;
			} catch(NullPointerException e) {
				Log.d(TAG, "startBluetoothSco() failed. no bluetooth device connected.");
			}
		}
	}

	/* Check if is a valid BluetoothAudio.
	 * This operation is always return a valid object (create event).
	 */
	public synchronized static BluetoothAudio getSession() {
		if (mBluetooth == null) {
			mBluetooth = new BluetoothAudio();
		}
		return mBluetooth;
	}

	/**
	 * True from the first getSession until releaseSession.
	 */
	public  synchronized static boolean haveSession() {
		return mBluetooth != null;
	}

	/**
	 * Unregistering first stops the receiver from changing state afterwards; the singleton is
	 * cleared under the class lock because this method holds only the instance lock.
	 */
	public synchronized void releaseSession()
	{
		Log.d(TAG, "Release bluetooth manager");

		// Unregister receiver and destroy instance
		if (mBluetoothWatcher != null){
			NgnApplication.getContext().unregisterReceiver(mBluetoothWatcher);
		} 		
		if( mAvailable != state.STATE_DISCONNECT)
		{
			mAudioManager.setBluetoothScoOn(false);
			mAudioManager.stopBluetoothSco();
		}
		mBluetoothWatcher = null;
		synchronized (BluetoothAudio.class) {
			mBluetooth = null;
		}
		mMode = false;
		mAvailable = state.STATE_DISCONNECT;
	}

	// TODO check audio is in communication mode ? 
	public synchronized boolean isAvailable(){
		// Also true while CONNECTING, before audio is actually routed.
		return mAvailable != state.STATE_DISCONNECT;
	}

	// TODO check audio is in communication mode ? 
	public synchronized boolean isEnable(){
		return mMode;
	}

	public synchronized void enable(boolean enable)
	{
		Log.d(TAG, "enable [" + enable +"]  isConnected [" + (mAvailable == state.STATE_CONNECTED)  + "]  currentMode[" + mMode + "] isOffCallSupported[ "+ isOffCallSupported() + "]");
		// A request made while disconnected is dropped and mMode stays as it was.
		if(mAvailable == state.STATE_DISCONNECT)
		{
			return;
		}

		// enable/disable
		if(mMode != enable){

			// While CONNECTING only mMode changes; the receiver applies it on CONNECTED.
			if (mAvailable == state.STATE_CONNECTED) 
			{
				mAudioManager.setBluetoothScoOn(enable);				
			}
			mMode = enable;
		}
	}

	/**
	 * Returns true when the adapter is enabled and has at least one bonded device; the audio class
	 * test only decides the extra log line.
	 */
	private boolean detectDevice()
	{
		boolean result = false;

		if(mBluetoothAdapter == null){
			Log.d(TAG, "No bluetooth !");
			return result; 
		}

		// A disabled adapter gives false and forces STATE_DISCONNECT.
		if(!mBluetoothAdapter.isEnabled())
		{
			Log.d(TAG, "detectDevice:false");
			mAvailable = state.STATE_DISCONNECT;
		} 
		else
		{
			Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
			for(BluetoothDevice device : bondedDevices ){
				BluetoothClass pclass = device.getBluetoothClass();
				Log.d(TAG, "start class" + (pclass != null ? pclass.getDeviceClass() : null));
				if (pclass != null){
					if(pclass.hasService(BluetoothClass.Service.AUDIO)
							|| pclass.getDeviceClass() ==  BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO
							|| pclass.getDeviceClass() ==  BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
							|| pclass.getDeviceClass() ==  BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES)
					{
						Log.d(TAG, "detectDevice class" + pclass.getDeviceClass() + " : true");
					}
				}
				result = true;
			}
		}

		Log.d(TAG, "Start result :" + result);
		return result;
	}

	/**
	 * Queries AudioManager only when CONNECTED and returns false otherwise; it feeds the log line
	 * in enable.
	 */
	private boolean isOffCallSupported(){
		boolean result = false;
		if (mAvailable == state.STATE_CONNECTED) {
			result = mAudioManager.isBluetoothScoAvailableOffCall();
		}
		return result;
	}
}
