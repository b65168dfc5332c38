package fr.drasatra.djanah;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import fr.drasatra.engine.Engine;
import fr.drasatra.screen.BaseScreen;
import fr.drasatra.screen.IScreenService;
import fr.drasatra.services.NativeService;

import org.fenvavia.imsdroid.Fragments.HeadlessRuntimePermissionFragment;
import org.fenvavia.imsdroid.Screens.ScreenAV;
import org.fenvavia.imsdroid.Screens.ScreenLogin;
import org.fenvavia.imsdroid.Screens.ScreenSplash;
import org.fenvavia.imsdroid.Utils.AppConfigurationSingleton;
import org.fenvavia.imsdroid.Utils.ExternalActions;
import org.fenvavia.ngn.services.INgnExtCmdService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.services.impl.NgnExtCmdService;
import org.fenvavia.ngn.services.impl.NgnLocationService;

/**
 * Launcher activity: the ActivityGroup in which ScreenService shows every screen (in
 * main_linearLayout_principal). It is the engine's main activity while it lives, starts the engine
 * through NativeService behind the splash screen, then shows the screen the state calls for, and
 * takes the "action" extras of the intents that bring it to the front.
 */
public class Main extends ActivityGroup implements HeadlessRuntimePermissionFragment.OnPermissionGrantedListener {
	private static final String TAG = Main.class.getCanonicalName();

	/**
	 * Values of the "action" extra (ScreenServiceModule.ACTION_NONE is 0).
	 */
	private static final int ACTION_NONE = 0;
	private static final int ACTION_INCOMING_CALL = 2;
	private static final int ACTION_OUTGOING_CALL = 6;
	private static final int ACTION_ANSWER_NOTIFICATION_CALL = 7;
	private static final int ACTION_NOTIFICATION_CALL_SCREEN_LOCKED = 8;

	private static final int REQUEST_SPLASH = 1;

	private Engine mEngine;
	private IScreenService mScreenService;
	private HeadlessRuntimePermissionFragment mPermissionFragment;
	private boolean mIsExit = false;
	/**
	 * True while the splash screen waits for the engine; the intent's action is handled once it
	 * returns.
	 */
	private boolean mWaitSplash = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.main);

		mEngine = (Engine) Engine.MainGetInstance();
		mEngine.setMainActivity(this);
		mScreenService = mEngine.getScreenService();
		AppConfigurationSingleton.getInstance().setAppName(Engine.getAppName());

		mPermissionFragment = new HeadlessRuntimePermissionFragment();
		getFragmentManager().beginTransaction().add(mPermissionFragment, HeadlessRuntimePermissionFragment.class.getCanonicalName()).commit();
		getFragmentManager().executePendingTransactions();

		if (!mEngine.isStarted()) {
			startService(new Intent(this, NativeService.class));
			mWaitSplash = true;
			startActivityForResult(new Intent(this, ScreenSplash.class), REQUEST_SPLASH);
		} else {
			onEngineStarted();
		}
	}

	private void onEngineStarted() {
		mPermissionFragment.checkRuntimePermission();
		handleAction(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent action=" + intent.getIntExtra("action", ACTION_NONE));
		setIntent(intent);
		if (!mWaitSplash) {
			handleAction(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
		if (requestCode == REQUEST_SPLASH) {
			mWaitSplash = false;
			onEngineStarted();
		} else if (requestCode == NgnLocationService.REQUEST_CHECK_SETTINGS && resultCode == Activity.RESULT_OK) {
			// location turned on from the settings dialog: the location can now be taken
			Intent intent = new Intent(this, NgnLocationService.class);
			intent.putExtra("locationAction", NgnLocationService.LOCATION_GET_UPDATES_REQUEST);
			startService(intent);
		}
	}

	/**
	 * Shows the screen the intent's "action" extra asks for; without one, the screen the state
	 * calls for (call, dialer or login), once a link (VIEW intent) went to ExternalActions.
	 */
	private void handleAction(Intent intent) {
		final int action = intent.getIntExtra("action", ACTION_NONE);
		Log.d(TAG, "handleAction " + action);
		final Bundle bundle = new Bundle();
		switch (action) {
			case ACTION_INCOMING_CALL:
				mScreenService.show(ScreenAV.class, intent.getStringExtra("session-id"));
				break;
			case ACTION_OUTGOING_CALL:
				// registered: the call is placed now (the login screen's onResume would place it
				// inside its own show, which then covers the call); else the number waits in
				// ExtCmdOutCallNum and the login screen places the call once registered
				if (mEngine.getSipService().isRegistered()) {
					ScreenAV.makeCall(intent.getStringExtra("number"));
				} else {
					mScreenService.show(ScreenLogin.class);
				}
				break;
			case ACTION_ANSWER_NOTIFICATION_CALL:
				bundle.putBoolean("callFromNotificationScreenUnlocked", intent.getBooleanExtra("callFromNotificationScreenUnlocked", true));
				mScreenService.show(ScreenAV.class, intent.getStringExtra("session-id"), true, bundle);
				break;
			case ACTION_NOTIFICATION_CALL_SCREEN_LOCKED:
				bundle.putBoolean("callFromNotificationScreenLocked", true);
				mScreenService.show(ScreenAV.class, null, true, bundle);
				break;
			default:
				// a link opened from another app (djanah:, tel:, https invitation)
				if (Intent.ACTION_VIEW.equals(intent.getAction())) {
					new ExternalActions(this).AnalyseIntent(intent);
				}
				mScreenService.return2screen();
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (BaseScreen.processKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Back that no screen took (processKeyDown leaves it to the root screen, the dialer): leaving
	 * the app is asked first.
	 */
	@Override
	public void onBackPressed() {
		mScreenService.msgBoxExit(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				onPermissionGranted(permissions[i]);
			}
		}
		if (requestCode == HeadlessRuntimePermissionFragment.PERMISSION_MULTIPLE) {
			djanah.setNavigateIntent(false);
		}
	}

	@Override
	public void onPermissionGranted(String permission) {
		Log.d(TAG, "onPermissionGranted " + permission);
		if (Manifest.permission.READ_CONTACTS.equals(permission)) {
			if (!mEngine.getContactService().isReady()) {
				mEngine.getContactService().start();
				mEngine.getContactService().load();
			}
			mEngine.getConfigurationService().putBoolean("READ_CONTACTS_PERMISSION", true, true);
		}
	}

	/**
	 * Orderly exit: ends the external command, unregisters, stops the engine and closes the
	 * screens.
	 */
	public void _exit() {
		Log.d(TAG, "_exit");
		mIsExit = true;
		INgnExtCmdService extCmdService = mEngine.getExtCmdService();
		extCmdService.resetExtCmdFields(true);
		extCmdService.setExtCmdStatus(NgnExtCmdService.eExtCmdStatus.StatusTrue);
		INgnSipService sipService = mEngine.getSipService();
		if (sipService.isRegistered()) {
			sipService.unRegister();
		}
		mEngine.stop();
		finish();
	}

	/**
	 * Closes the app's task.
	 */
	public void closeApp() {
		Log.d(TAG, "closeApp");
		mIsExit = true;
		finishAndRemoveTask();
	}

	public boolean appIsExit() {
		return mIsExit;
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		mEngine.setMainActivity(null);
		super.onDestroy();
	}
}
