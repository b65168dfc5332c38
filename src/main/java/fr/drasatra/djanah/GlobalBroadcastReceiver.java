/*
 * Reacts to three broadcasts once the engine and its configuration service exist: after boot it
 * may start NativeService, an outgoing call or custom call order brings the app's screen forward
 * to place the call, and the alarm action starts NativeService again.
 */
package fr.drasatra.djanah;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import fr.drasatra.engine.Engine;
import fr.drasatra.screen.IScreenService;
import fr.drasatra.services.NativeService;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnStringUtils;

/** Global application broadcast receiver */
public class GlobalBroadcastReceiver extends BroadcastReceiver {
	private final static String TAG = GlobalBroadcastReceiver.class.getCanonicalName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		//get intent action
		String action = intent.getAction();

		// get engine and configuration service
		NgnEngine engine = Engine.getInstance();
		if(engine==null) return;

		INgnConfigurationService configurationService = engine.getConfigurationService();
		if(configurationService == null) return;

		Log.d(TAG, "Received action : "+action);

		/* Boot completed */
		if(Intent.ACTION_BOOT_COMPLETED.equals(action)){
			// Autostart is off unless the configuration sets it; when on, the receiver waits ten
			// seconds before starting the service with the autostarted extra.
			final boolean autostart = configurationService.getBoolean("GENERAL_AUTOSTART.", false);
			Log.d(TAG, "Receive BOOT_COMPLETED autostart:" + autostart);
			if(autostart){
				// delay before starting the service
				try {Thread.sleep(10000);} catch (InterruptedException e) {e.printStackTrace();}
				Intent i = new Intent(context, NativeService.class);
				i.putExtra("autostarted", true);
				context.startService(i);
			}
		}
		/* New Outgoing call intent broadcasted by Android system */
		else if(Intent.ACTION_NEW_OUTGOING_CALL.equals(action)|| intent.getAction().equals("djanah.intent.action.callorder")){
			// For the system outgoing-call broadcast the number is the ordered broadcast's result
			// data; when that is empty, as for the custom call order, the number extra is read
			// instead.
			String phoneNumber = getResultData();
			if(NgnStringUtils.isNullOrEmpty(phoneNumber)){
				phoneNumber = intent.getStringExtra("number");
				if(NgnStringUtils.isNullOrEmpty(phoneNumber)){
					return;
				}
			}

			// Interception is on by default; when switched off the receiver returns without
			// acting.
			if(!configurationService.getBoolean("GENERAL_INTERCEPT_OUTGOING_CALLS.", true)){
				return;
			}

			Log.d(TAG, "GlobalBroadcastReceiver outgoing call " + phoneNumber);

			// Engine.getInstance() must be an Engine here for the cast and for getScreenService().
			final IScreenService screen = ((Engine)Engine.getInstance()).getScreenService();

			if(Engine.getInstance() != null && Engine.getInstance().getExtCmdService() != null){
				Engine.getInstance().getExtCmdService().setExtCmdOutCallNum(phoneNumber);
			}

			// 6: make call action
			screen.bringToFront(6, new String[][] {
                    {"number", phoneNumber},
			});
		}
		else if(action.equals("fr.drasatra.djanah.alarm")){
			NgnEngine ngnEngine = Engine.getInstance();
			if(ngnEngine != null){
				// A missing main activity is only logged; the service is started with the alarm
				// extra either way.
				if(NgnEngine.getInstance().getMainActivity() == null){
					Log.d(TAG, "It seems that Android system killed our application's activity ...");
				}
				Intent i = new Intent(context, NativeService.class);
				i.putExtra("alarm", true);
				context.startService(i);
			}
		}
	}

	/**
	 * Starts Main in a new task, reusing it if already on top, and returns false when launching
	 * throws.
	 */
	private boolean restartDjanah() {
		Intent restartIntent = new Intent(djanah.getContext(),
				Main.class);
		try {
			restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			djanah.getContext().startActivity(restartIntent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
