/*
 * Shows a splash layout until the engine reports it has started, then finishes with RESULT_OK so
 * the caller can go on. It learns this in two ways: a broadcast receiver registered in onCreate
 * listens for the native service's state event, and onResume asks the engine directly. The
 * receiver is unregistered in onDestroy.
 */
package org.fenvavia.imsdroid.Screens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;

import fr.drasatra.djanah.R;
import fr.drasatra.engine.Engine;
import fr.drasatra.screen.BaseScreen;
import fr.drasatra.services.NativeService;

public class ScreenSplash extends AppCompatBaseScreen{
	private static String TAG = ScreenSplash.class.getCanonicalName();
	private ProgressBar mProgressbar = null;
	private BroadcastReceiver mBroadCastRecv;
	/**
	 * Holds the activity itself so the anonymous receiver can set the result on it.
	 */
	private final Activity mCtx;

	public ScreenSplash() {
		super(BaseScreen.SCREEN_TYPE.SPLASH_T, TAG,false);
		mCtx = this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.screen_splash);

		mBroadCastRecv = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();

				Log.d(TAG,"onReceive() started:"+intent.getBooleanExtra("started", false));
				if (NativeService.ACTION_STATE_EVENT.equals(action))
				{
					// The extra defaults to false, so a state event that lacks it leaves the
					// splash open.
					if (intent.getBooleanExtra("started", false)){
						Log.d(TAG,"onReceive Engine is started ... quit splash screen");
						Intent returnIntent = new Intent();
						mCtx.setResult(Activity.RESULT_OK,returnIntent);
						ScreenSplash.this.finish();
					}
				}
			}
		};

		IntentFilter eventFilter = new IntentFilter();
		eventFilter.addAction(NativeService.ACTION_STATE_EVENT);
		registerReceiver(mBroadCastRecv, eventFilter);
	}

	@Override
	protected void onDestroy()
	{
		Log.d(TAG, "onDestroy");
		if (mBroadCastRecv!=null)
			unregisterReceiver(mBroadCastRecv);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Covers an engine that started before the receiver was registered, whose broadcast this
		// screen could never receive.
		if (Engine.getInstance() != null && Engine.getInstance().isStarted()) {
			Log.d(TAG,"onResume Engine is started ... quit splash screen");
			Intent returnIntent = new Intent();
			this.setResult(Activity.RESULT_OK,returnIntent);
			ScreenSplash.this.finish();
		}
		mProgressbar = (ProgressBar) this.findViewById(R.id.progressBar_connecting);
	}
}
