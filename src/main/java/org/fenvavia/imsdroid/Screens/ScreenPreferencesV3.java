/*
 * Hosts the settings by launching ScreenPreferencesFragmentV3 for a result and reacting to what it
 * returns. On resume it builds the account strings (SIP number, registration status, app version
 * and stack version). If the child is not already started, it passes them, the privilege level
 * read at construction and the web-view home as Intent extras. When a result arrives, the code may
 * finish this screen or dial a fixed number for a greeting action. It then commits the
 * configuration and, unless a greeting call followed a successful commit, returns to the previous
 * screen. A flag blocks relaunching the child on each resume until a result resets it.
 */
package org.fenvavia.imsdroid.Screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import fr.drasatra.djanah.R;
import fr.drasatra.djanah.djanah;
import fr.drasatra.screen.BaseScreen;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;

public class ScreenPreferencesV3 extends BaseScreen
{
	private static String TAG = ScreenPreferencesV3.class.getCanonicalName();
	private INgnSipService mSipService = null;

	// Preference/fragments extras keys
	public static final String EXTRA_PREFERENCE_WEBVIEW_HOME = "preference_webview_home";
	public static final String EXTRA_PREFERENCE_ACCOUNT_SIP_NUMBER = "preference_account_sip_number";
	public static final String EXTRA_PREFERENCE_ACCOUNT_REGISTER = "preference_account_register";
	public static final String EXTRA_PREFERENCE_ACCOUNT_ABOUT = "preference_account_about";
	public static final String EXTRA_PREFERENCE_ACCOUNT_TERMINAL_ID = "preference_account_terminal_id";
	public static final String EXTRA_PREFERENCE_ACCOUNT_STACK_VERSION = "preference_account_stack_version";

	// The different Preference rights screens we can have
	public static final String PREFERENCE_SETTINGS_WITH_PRIVILEGES = "preference_settings_with_privileges";
	/**
	 * One of these two values is sent under EXTRA_PREFERENCE_SETTINGS_RIGHTS.
	 */
	public static final String REFERENCE_SETTINGS_WITHOUT_PRIVILEGES = "preference_settings_without_privileges";
	public static final String EXTRA_PREFERENCE_SETTINGS_RIGHTS = "preference_settings_rights";

	public static final String KEY_FAQ_PREFERENCE = "faq_preference";
	public static final String KEY_DISCONNECT_PREFERENCE = "disconnect_preference";
	public static final String KEY_CHANGE_PERSONAL_INFO_PREFERENCE = "change_personal_info_preference";
	public static final String KEY_DELETE_ACCOUNT_PREFERENCE = "delete_account";

	// Video Messaging categories
	public static final String KEY_VIDEO_MESSAGING_ACTIVATION = "settings_video_messaging_activation";
	public static final String KEY_VIDEO_MESSAGING_RECORD_GREETING = "settings_video_messaging_record_greeting";
	public static final String KEY_VIDEO_MESSAGING_VIEW_GREETING = "settings_video_messaging_view_greeting";
	public static final String KEY_VIDEO_MESSAGING_DEFAULT_GREETING = "settings_video_messaging_default_greeting";
	public static final String KEY_VIDEO_MESSAGING_DURATION = "settings_video_messaging_duration";
	public static final String KEY_VIDEO_MESSAGING_NOTIFICATION = "settings_video_messaging_notification";

	public static final String KEY_VCO_ACTIVATION = "settings_vco_activation";
	public static final String KEY_FLASHING_ACTIVATION = "settings_flashing_activation";

	// Account categories
	public static final String KEY_PREFERENCE_EMAIL = "settings_email_address";

	// Account preferences
	public static final String KEY_PREFERENCE_PASSWORD = "settings_account_password";
	public static final String KEY_PREFERENCE_ACCOUNT_NUMBER = "setting_account_number";
	public static final String KEY_PREFERENCE_ACCOUNT_STATUS = "setting_account_status";
	public static final String KEY_PREFERENCE_ACCOUNT_ABOUT = "setting_account_about";
	public static final String KEY_PREFERENCE_ACCOUNT_STACK_VERSION = "setting_account_stack_version";

	// Communication Mode preference
	public static final String KEY_COMMUNICATION_MODE = "settings_communication_mode";

	// Result for the preference activity
	public static final int PREFERENCE_SETTINGS_LOGOUT = 1;
	/**
	 * Values 1 to 6 differ from Activity.RESULT_OK (-1) and RESULT_CANCELED (0), so the branches
	 * in onActivityResult never overlap; 1 equals Activity.RESULT_FIRST_USER.
	 */
	public static final int PREFERENCE_SETTINGS_BACK = 2;
	public static final int PREFERENCE_SETTINGS_EXIT = 3;
	public static final int PREFERENCE_SETTINGS_RECORD_GREETING = 4;
	public static final int PREFERENCE_SETTINGS_VIEW_GREETING = 5;
	public static final int PREFERENCE_SETTINGS_DEFAULT_GREETING = 6;

	private final INgnConfigurationService mConfigurationService;
	/**
	 * Set true once the child is launched and reset to false when its result arrives, so onResume
	 * starts it only once per round trip.
	 */
	private boolean mHasAlreadyStartedCheat = false;
	public static boolean mHasDisconnectBeenPressed = false;
	private String mPrivileges = REFERENCE_SETTINGS_WITHOUT_PRIVILEGES;

	private String mSipNumber = "";
	private String mRegister =  "";
	private String mAbout =  "";

	private String mStackVersion = "";

	public static boolean mHasBackBeenPressed = false;
	
	/**
	 * The same code is used by destroyPrefs to finish the child activity.
	 */
	private final static int PREFERENCE_SETTINGS_REQUEST_CODE = 0;

	public ScreenPreferencesV3() 
	{
		super(SCREEN_TYPE.PREFERENCES_T, TAG);
		mSipService = getEngine().getSipService();
		mConfigurationService = getEngine().getConfigurationService();
		// Privileges are fixed once per instance from the configuration boolean, defaulting to the
		// low-level value when the key is absent.
		if (mConfigurationService.getBoolean("SU_MODE.", false))
		{
			mPrivileges = PREFERENCE_SETTINGS_WITH_PRIVILEGES;
			Log.v(TAG, "User has SU privileges.");
		}
		else
		{
			mPrivileges = REFERENCE_SETTINGS_WITHOUT_PRIVILEGES;
			Log.v(TAG, "User has low level privileges.");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
		// onResume recomputes these same strings before sending them, so the child receives values
		// current at resume time.
		mRegister =  String.format(getString(R.string.config_sip_status), mSipService.isValid() ? getString(R.string.sip_register):getString(R.string.sip_unregister));
		mAbout = getAbout();
		mStackVersion = getStackVersion();
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		Log.v(TAG, "onStart");
		mScreenService.lockScreen(this);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		Log.v(TAG, "onResume");

		mSipNumber = String.format(getString(R.string.settings_my_number), mConfigurationService.getString("IDENTITY_IMPI.", "DjanahAccount"));
		mRegister =  String.format(getString(R.string.config_sip_status), mSipService.isValid() ? getString(R.string.sip_register):getString(R.string.sip_unregister));
		mAbout = getAbout();
		mStackVersion = getStackVersion();

		// The flag is set true after this block whether or not the child was launched here.
		if(!mHasAlreadyStartedCheat)
		{
			Log.v(TAG, "onResume: first launch");
			
			// Registers this screen with the screen service before the child starts. The reference
			// is removed when a result arrives or this screen is destroyed.
			mScreenService.setScreenPrefReference(this);
			Intent i = new Intent(this, ScreenPreferencesFragmentV3.class);
			i.putExtra(EXTRA_PREFERENCE_SETTINGS_RIGHTS, mPrivileges);
			i.putExtra(EXTRA_PREFERENCE_ACCOUNT_SIP_NUMBER, mSipNumber);
			i.putExtra(EXTRA_PREFERENCE_ACCOUNT_REGISTER, mRegister);
			i.putExtra(EXTRA_PREFERENCE_ACCOUNT_ABOUT, mAbout);
			i.putExtra(EXTRA_PREFERENCE_ACCOUNT_STACK_VERSION, mStackVersion);
			i.putExtra(EXTRA_PREFERENCE_WEBVIEW_HOME, mScreenService.getWebViewHome());
			startActivityForResult(i, PREFERENCE_SETTINGS_REQUEST_CODE);
		}
		mHasAlreadyStartedCheat = true;
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		Log.v(TAG, "onDestroy");
		mScreenService.removeScreenPrefReference();
	}

	//
	//	onActivityResult
	//
	@Override
	public void onActivityResult(int p_requestCode, int p_resultCode, Intent p_data) 
	{
		super.onActivityResult(p_requestCode, p_resultCode, p_data);
		Log.d(TAG, "onActivityResult requestCode[" + p_requestCode + "] resultCode[" + p_resultCode + "] ");
		
		// Extras are only logged. A result without extras is still handled below.
		if (p_data != null) 
		{
			final Bundle bundle = p_data.getExtras();
			if(bundle != null) 
			{
				// Print bundle content
				for (final String key : bundle.keySet()) 
				{
					Log.v(TAG, "\t" + key + " = " + bundle.get(key));
				}
			}
		}
		mScreenService.removeScreenPrefReference();
		
		// Stays true when the commit fails, so the screen goes back even after a greeting action.
		boolean isBackRequested = true;
		
		// Prepare the return screen
		if (p_requestCode == PREFERENCE_SETTINGS_REQUEST_CODE)
		{
			boolean isGreetingValueToSave = true;

			if(p_resultCode == Activity.RESULT_OK)
			{
				Log.v(TAG, "Activity result OK");
			} 
			else if(p_resultCode == Activity.RESULT_CANCELED)
			{
				Log.v(TAG, "Activity result Canceled");
			} 
			else if(p_resultCode == PREFERENCE_SETTINGS_LOGOUT)
			{
				Log.v(TAG, "Activity result logout request");
			} 
			else if(p_resultCode == PREFERENCE_SETTINGS_EXIT)
			{
				Log.v(TAG, "Activity result exit request");
				// finish() does not end this method, so the commit and return2screen below still
				// run.
				finish();
			} 
			else if(p_resultCode == PREFERENCE_SETTINGS_RECORD_GREETING)
			{
				Log.d(TAG, "Activity result : Record new greeting clicked");
				// Dials a fixed number through ScreenAV and clears the flag, so a successful
				// commit keeps this screen instead of going back.
				ScreenAV.makeCall("99991");
				isGreetingValueToSave = false;
			} 
			else if(p_resultCode == PREFERENCE_SETTINGS_VIEW_GREETING)
			{
				Log.d(TAG, "Activity result : View greeting clicked");
				ScreenAV.makeCall("99992");
				isGreetingValueToSave = false;
			} 
			else if(p_resultCode == PREFERENCE_SETTINGS_BACK)
			{
				Log.v(TAG, "Activity result back request");
			} 
			else if(p_resultCode == PREFERENCE_SETTINGS_DEFAULT_GREETING)
			{
				Log.d(TAG, "Activity result : View greeting clicked");
				ScreenAV.makeCall("99993");
				isGreetingValueToSave = false;
			} 

			if (mConfigurationService.commit() == false)
			{
				Log.e(TAG, "Failed to commit() configuration");
			}
			else
			{
				// For example, RECORD_GREETING with a successful commit gives false and no
				// return2screen, while RESULT_OK with a successful commit gives true.
				isBackRequested = isGreetingValueToSave;
			}
			
			// The reset lets the next onResume relaunch the child, for example when a greeting
			// call ends and this screen resumes.
			mHasAlreadyStartedCheat = false;
			if (isBackRequested == true)
			{
				mScreenService.return2screen();
			}
		}
	}

	//
	//	About
	//
	public String getAbout()
	{
		// Fills the about string with the app's version name and code, and stores it in mAbout as
		// well as returning it.
		mAbout = String.format(getString(R.string.about), djanah.getVersionName(), djanah.getVersionCode());
		return mAbout;
	}

	//
	//	getStackVersion
	//
	public String getStackVersion()
	{
		long buildDate = 0;
		try
		{
			// On failure buildDate stays 0, and the date is left out below.
			buildDate = djanah.getLastUpdateTime();
		}
		catch (Exception e1)
		{
			Log.d(TAG, "Build date error " + e1.getMessage());
		}

		mStackVersion = String.format(getString(R.string.stack_version),  getString(R.string.fenvavia_revision));
		if (buildDate != 0)
		{
			// SimpleDateFormat.getInstance() gives the default locale's short date-and-time
			// format, and the result is appended directly after the revision text.
			mStackVersion = mStackVersion.concat(SimpleDateFormat.getInstance().format(new Date(buildDate)));
		}
		// " (Neon)" is appended unless NgnApplication reports an ARMv7 CPU without Neon.
		if (!NgnApplication.isARMv7WithoutNeon())
		{
			mStackVersion = mStackVersion.concat(" (Neon)");
		}
		return mStackVersion;
	}
	
	//
	//	destroyPrefs
	//
	@Override
	public void destroyPrefs()
	{
		Log.v(TAG, "Incoming call : Destroy preferences Screen.");
		// Closes the child started with this request code, then this screen.
		finishActivity(PREFERENCE_SETTINGS_REQUEST_CODE);
		finish();
	}
}
