/*
 * Central screen manager that shows app screens by starting them as child activities of the main
 * ActivityGroup and placing each one's decor view in the main layout. A small ring of recently
 * shown screens lets back() revisit them before it picks a call, dialer or login screen from SIP
 * registration state. It also builds the web URLs for the current run mode in refresh(), and keeps
 * a history of visited web pages with consecutive duplicates removed for web back navigation. It
 * locks orientation by device size and brings the main activity to front or asks to exit. The
 * constructor reads SIP, external-command and configuration services from the Engine singleton and
 * the service manager from the application context, so both must exist before construction.
 */
package fr.drasatra.screen;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import fr.drasatra.engine.Engine;
import fr.drasatra.services.ServiceManager;
import fr.drasatra.services.ServiceProvider;

import java.util.ArrayList;
import java.util.List;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnExtCmdService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.services.impl.NgnBaseService;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession;

public class ScreenService extends NgnBaseService implements IScreenService {

	private boolean mUseWebView2sendUrl;
	/**
	 * True between setScreenPrefReference and removeScreenPrefReference; DestroyConfig only calls
	 * into mScreenPreferences while it is set.
	 */
	private boolean mIsScreenPreferencesActive;

    /**
     * Visited web pages reduced to scheme, authority and path; the last entry is the current page.
     */
    private List<String> mUrlHistory;
	private WebView mHomeWebview;
	private AlertDialog exitAlertDialog;
	/**
	 * Default home URL: the run-mode base followed by CONST_FIRST_URL; returned whenever the web
	 * history is empty.
	 */
	private String mLastWebViewUrl;
	private String mGeolocUrl;
	private String mBaseUrl;
	private Boolean mWebViewCacheCleaned = false;
	private Boolean mWebViewDisplaySplashWV = true;
	private Boolean mWebViewDisplayHomeWV = false;
	private Boolean mWebViewDisplayErrorWV = false;
	private String MOBILE_IVES = ScreenServiceModule.mobappURL;
	private final String MOBILE_IVES_DEV = "test-server.example";
	
	/**
	 * Query string carrying app theme, version name and OS release; refresh() appends it to the
	 * run-mode base URL.
	 */
	private final String CONST_FIRST_URL = new String("home.php?theme="+Engine.getAppName()+"&version="+NgnApplication.getVersionName()+"&os=Android&osversion="+Build.VERSION.RELEASE);
	
	private final String CONST_GEOLOC_URL = new String("geoloc.php?theme="+Engine.getAppName()+"&version="+NgnApplication.getVersionName()+"&os=Android&osversion="+Build.VERSION.RELEASE);
	
	private static final String TAG = ScreenService.class.getCanonicalName();

    private BaseScreen mScreenPreferences;
    /**
     * Resolved on the first lockScreen or unlockScreen call from the device size class, then kept
     * for later calls.
     */
    private ScreenPos mscreenPos = ScreenPos.Unknown;
    
	private enum ScreenPos // ... for phone/Tablet screen rotation 
	{
		Unknown,
		Free,
		Portrait,
		Lanscape
	}

    /**
     * Capacity of the recent-screen ring mLastScreens.
     */
    private final int MAX_HISTORY_VIEW = 4;
	private NgnInviteSession.InviteState mCallState;
	/**
	 * Ring entry holding the activity class and the LocalActivityManager id needed to show that
	 * screen again.
	 */
	private class cLastScreens
	{
		Class<? extends Activity>	mCls;
		String 	mId;
		
		Class<? extends Activity> GetClass() {  return mCls ; }
		String GetId() {  return mId ; }
		
		public void setLastScreens(Class<? extends Activity> cls,String id)
		{
			mCls=cls;
			mId=id;
		} 
		cLastScreens(Class<? extends Activity> cls,String id)
		{
			mCls=cls;
			mId=id;
		}  		
	}
	/**
	 * Ring of recently shown screens. mLastScreensIdx points at the newest entry, or is -1 when
	 * empty, and writing past the end wraps to slot 0, overwriting it. For example, five recorded
	 * shows use slots 0, 1, 2, 3, then 0 again.
	 */
	private final cLastScreens[] mLastScreens = new cLastScreens [MAX_HISTORY_VIEW]; 
	private int mLastScreensIdx=-1;
	
	// services
	private ServiceManager 	serviceManager;
	private final INgnSipService mSipService;
	private final INgnExtCmdService mExtCmdService;
	private final INgnConfigurationService mConfigurationService;

	// ============================================================
	// public constructor
	// ============================================================
	public ScreenService() {
		mUrlHistory = new ArrayList<String>();
		mCallState = NgnInviteSession.InviteState.NONE;
		mScreenPreferences = null;
		mHomeWebview = null;


		mIsScreenPreferencesActive = false;

		// Services are read once here, so Engine.getInstance() must already be initialized when
		// this service is created.
		mSipService = ((Engine)(Engine.getInstance())).getSipService();
		mExtCmdService = ((Engine)(Engine.getInstance())).getExtCmdService();
		mConfigurationService = ((Engine)(Engine.getInstance())).getConfigurationService();

		mUseWebView2sendUrl=true ;

		// The application context must implement ServiceProvider, otherwise this cast throws
		// ClassCastException.
		serviceManager = ((ServiceProvider)(NgnApplication.getContext())).provideServiceManager();

		// Builds the URLs at construction so the URL getters return non-null values right away.
		refresh();
	}

	@Override
	public void refresh()
	{
		Log.d(TAG,"ScreenService refresh runMode= "+Engine.getRunMode() );
		// Clearing the history means the next getWebViewLastUrl returns the rebuilt default home
		// URL.
		mUrlHistory.clear();
		// Dev mode uses the fixed dev host, pre-production uses port 444 on the module host, and
		// every other mode uses the module host on the default HTTPS port.
		if(Engine.getRunMode()==Engine.eRunningMode.RUN_IN_DEV) {
			mLastWebViewUrl = new String("https://" + MOBILE_IVES_DEV + "/");
			mGeolocUrl = new String("https://" + MOBILE_IVES_DEV + "/");
			mBaseUrl = new String("https://" + MOBILE_IVES_DEV + "/");
		} else if(Engine.getRunMode()==Engine.eRunningMode.RUN_IN_PRE_PROD) {
			mLastWebViewUrl = new String("https://" + MOBILE_IVES  + ":444/");
			mGeolocUrl = new String("https://" + MOBILE_IVES  + ":444/");
			mBaseUrl = new String("https://" + MOBILE_IVES  + ":444/");
		}
		else {
			mLastWebViewUrl = new String("https://" + MOBILE_IVES  + "/");
			mGeolocUrl = new String("https://" + MOBILE_IVES  + "/");
			mBaseUrl = new String("https://" + MOBILE_IVES  + "/");
		}
		
		// Only the home and geoloc URLs get query strings; mBaseUrl stays the bare host root
		// ending in a slash.
		mLastWebViewUrl += CONST_FIRST_URL;
		mGeolocUrl += CONST_GEOLOC_URL;
	}

	@Override
	public boolean start() {
		Log.d(TAG, "starting...");
		return true;
	}

	@Override
	public boolean stop() {
		Log.d(TAG, "stopping...");
		return true;
	}

	@Override
	public boolean back() {
		Log.d(TAG, "back...");
		// Recent screens take priority; only when the ring is empty does it choose a screen from
		// call and registration state.
		if(ShowLastScreens() == true)
			return true;
		return return2screen();
	}
	
	/**
	 * Pops the newest ring entry and reshows it with addToHistory false, so repeated back presses
	 * walk backward instead of re-adding entries. Returns false on an empty ring, otherwise the
	 * result of show.
	 */
	private	boolean ShowLastScreens()
	{
		if(mLastScreensIdx<0)
			return false; 
		
		cLastScreens screens =  mLastScreens[mLastScreensIdx];

		// The slot is cleared before showing, so the entry is consumed even if show then fails.
		mLastScreens[mLastScreensIdx]=null;
		mLastScreensIdx--;
		
		return show(screens.GetClass(),screens.GetId(),false) ; 
	}  	

	@Override
	public boolean return2screen() {
		// Set only by the dialer or login show calls below, so it reports whether one of those
		// screens was shown.
		boolean return2ScreenTabDialer  = false ;
		Log.d(TAG, String.format("return2screen have on register[%s] is registered[%s] exit marker[%s] Hash[%s] login[%s]", (mSipService.getHaveOnRegister()?"true":"false"), (mSipService.isRegistered()?"true":"false"), (!appIsExit()?"false":"true") , mExtCmdService.getExtCmdOutCallHash(), mExtCmdService.getExtCmdLogin() ));
		Log.d(TAG, "BEFORE !appIsExit(): " + appIsExit());
        // When appIsExit() is true, including when the Engine, main activity or service manager is
        // missing, nothing is shown and false is returned.
        if (!appIsExit()) {
			Log.d(TAG, "AFTER !appIsExit()");
			long avSessionId = NgnAVSession.getCurrentAvId();
            // An active AV session wins: the call screen is shown with the session id as its
            // screen id and is recorded in the ring.
            if(NgnAVSession.getSession(avSessionId) != null) {
				mSipService.setCurrentPictureFilename(""); // reset picture selector
				Log.d(TAG, "return2screen have a call ");
				return show(ScreenServiceModule.classScreenAV, Long.toString(avSessionId));
			} else if(!mExtCmdService.getExtCmdOutCallHash().equals("") && mSipService.isRegistered() ) {
				mSipService.unRegister();
			}
			// registered: go to the dialer
			if(!return2ScreenTabDialer  && mSipService.isRegistered()) {
				Log.d(TAG, "SHOW ScreenTabDialer");
				return2ScreenTabDialer = show(ScreenServiceModule.classDialer);
			} else if (return2ScreenTabDialer == false) { // not registered: go to the login screen
				Log.d(TAG, "SHOW CLASS LOGIN");
				return2ScreenTabDialer = show(ScreenServiceModule.classLogin);
			}
		}
		else
			Log.d(TAG, "return2screen false");
		return return2ScreenTabDialer;
	}

	@Override
	public String getWebViewHome() {
		return mLastWebViewUrl;
	}

	@Override
	public String getGeolocUrl() {
		return mGeolocUrl;
	}

	@Override
	public String getBaseUrl() {
		return mBaseUrl;
	}

	@Override
	public synchronized void setWebViewLastUrl(String url) {
		if (url != null) {
			Uri thisUri = Uri.parse(url);
			url = thisUri.getScheme() + "://" + thisUri.getAuthority()
					+ thisUri.getPath();
			// Only a change from the last entry is recorded; an equal URL further back is still
			// appended again.
			if (mUrlHistory.size() == 0
					|| false == (mUrlHistory.get(mUrlHistory.size() - 1).equals(url))) {
				Log.d(TAG, "[web history] setWebViewLastUrl [" + url + "] idx["
						+ mUrlHistory.size() + "]");
				mUrlHistory.add(url);
			} else {
				Log.d(TAG, "[web history] setWebViewLastUrl [" + url
						+ "] aldready in cache.");
			}
		}
	}

	@Override
	public synchronized void clearUrlHistory() {
		// keep only the last url in the history
		if (mUrlHistory.size() != 0) {
			String url = mUrlHistory.get(mUrlHistory.size() - 1);
			mUrlHistory.clear();
			mUrlHistory.add(url);

			Log.d(TAG, "[web history] clearUrlHistory [" + url + "] idx["
					+ mUrlHistory.size() + "]");
		}
	}

	@Override
	public synchronized boolean getWebViewLastUrlCanGoBack() {
		// Needs more than two entries: size 3 gives true and size 2 gives false, although
		// getWebViewLastUrl(true) already steps back with two entries.
		Log.d(TAG, "[web history] getWebViewLastUrlCanGoBack ["
				+ (mUrlHistory.size() > 2) + "]");
		return (mUrlHistory.size() > 2) ? true : false;
	}

	@Override
	public synchronized String getWebViewLastUrl(boolean keyback) {
		// With keyback it drops the current page and returns the one before it; without keyback it
		// returns the current page and leaves history unchanged. For example, [A, B, C] with
		// keyback returns B and leaves [A, B].
		String url;

		Log.d(TAG, "[web history] getWebViewLastUrl keyback[" + keyback
				+ "] Idx[" + mUrlHistory.size() + "]");
		// With fewer than two entries there is no previous page, so keyback is turned off and the
		// current or default URL is returned instead.
		if ( (keyback == true) && mUrlHistory.size() < 2) {
			Log.e(TAG, "[web history] getWebViewLastUrl keyback[" + keyback
					+ "] but size of history [" + mUrlHistory.size() + "]");
			keyback = false;
		}
		if (mUrlHistory.size() == 0) {
			Log.d(TAG, "[web history] getWebViewLastUrl keyback[" + keyback
					+ "] Idx[" + mUrlHistory.size() + "] url(default)["
					+ mLastWebViewUrl + "]");
			return mLastWebViewUrl;
		}

		if (keyback == true) {
			url = new String(mUrlHistory.get(mUrlHistory.size() - 2));
			mUrlHistory.remove(mUrlHistory.size() - 1);
		} else {
			url = new String(mUrlHistory.get(mUrlHistory.size() - 1));
		}

		Log.d(TAG, "[web history] getWebViewLastUrl keyback[" + keyback
				+ "] Idx[" + mUrlHistory.size() + "] url[" + url + "]");
		return url;
	}

	@Override
	public boolean isWebViewCacheCleaned() {
		return mWebViewCacheCleaned;
	}

	@Override
	public boolean isWebViewDisplayHomeWV() {
		return mWebViewDisplayHomeWV;
	}

	@Override
	public boolean isWebViewDisplaySplashWV() {
		return mWebViewDisplaySplashWV;
	}

	@Override
	public void setWebViewCacheCleaned(boolean cleaned) {
	}

	@Override
	public void setWebViewDisplaySplashWV(boolean display) {
		mWebViewDisplaySplashWV = display;
	}

	@Override
	public void setWebViewDisplayHomeWV(boolean display) {
		mWebViewDisplayHomeWV = display;
	}

	@Override
	public boolean isTablet(Context context) {
		// The large and xlarge screen-size classes count as tablets; small and normal count as
		// phones.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@Override 
	public boolean lockScreen(Activity a){
		// The first call fixes the position from device size: phones are locked portrait and
		// tablets landscape.
		if(mscreenPos==ScreenPos.Unknown)
		{
			if(isTablet(a)==false)
			{
				mscreenPos = ScreenPos.Portrait ;
			}
			else
			{
				if(NgnApplication.isArchos()==true)
					mscreenPos=ScreenPos.Lanscape ;
				else
					mscreenPos=ScreenPos.Lanscape;
			}
		}
		// Returns true only when an orientation was actually requested on the activity.
		switch(mscreenPos)
		{
		case Free:
			return false;
		case Portrait:
			Log.d(TAG, "Lock screen on Portrait");
			a.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Lanscape:
			Log.d(TAG, "Lock screen on Landscape");
			a.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		default:
			return false;
		}
		return true;
	}

	@Override
	public boolean unlockScreen(Activity a){
		// Resolves the position the same way as lockScreen when it is still unknown.
		if(mscreenPos==ScreenPos.Unknown)
		{
			if(isTablet(a)==false)
			{
				Log.d(TAG, "Unlock screen on portrait");
				mscreenPos = ScreenPos.Portrait ;
			}
			else
			{
				mscreenPos = ScreenPos.Lanscape ;
			}
		}
		// On portrait devices unlocking hands orientation to the sensor, while landscape devices
		// stay landscape. Any other state requests unspecified orientation and returns false.
		switch(mscreenPos)
		{
		case Portrait:
			a.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;
		case Lanscape:
			a.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		default:
			a.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			return false;
		}
		return true;
	}

	// ============================================================
	// public interface for SCREEN Manager
	// ============================================================
	
	@Override
	public boolean bringToFront(final int action, final String[]... params) {
	
		
		// Starts or reuses the main activity in a new task, clearing activities above it, and
		// passes the action code plus name/value extras. Only two-element arrays are added; other
		// lengths are skipped. Returns false if startActivity throws.
		Log.d(TAG, "bringToFront");
		Intent intent = new Intent(NgnApplication.getContext(),
				ScreenServiceModule.classMain);
		
		try {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("action", action);

			for (final String[] param : params) {
				if (param.length == 2) {
					intent.putExtra(param[0], param[1]);
				}
			}
			NgnApplication.getContext().startActivity(intent);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	
	@Override
	public boolean bringToFront(final int action, final String sessionID, final boolean fromNotificationScreenUnlocked){
			// Unlike the varargs form it does not clear the top of the task; it passes the session
			// id and whether the call came from a notification with the screen unlocked.
			Intent intent = new Intent(NgnApplication.getContext(), ScreenServiceModule.classMain);
			try {
				
				intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
					intent.putExtra("action", action);
					intent.putExtra("session-id", sessionID);
					intent.putExtra("callFromNotificationScreenUnlocked", fromNotificationScreenUnlocked);
					
					NgnApplication.getContext().startActivity(intent);
					return true;
	
			} catch (Exception e) {
				e.printStackTrace();
			}
		return false;
	}
	
	

	@Override
	public boolean bringToFront(final String[]... params) {
		// Uses ScreenServiceModule.ACTION_NONE as the action code.
		return bringToFront(ScreenServiceModule.ACTION_NONE, params);
	}

	
	@Override
	public boolean show(Class<? extends Activity> cls, String id) {
		// Shows the screen and records it in the recent-screen ring.
		return show(cls, id, true );
	}

	@Override
	public boolean show(Class<? extends Activity> cls, String id, boolean addToHistory, Bundle data ) {
		// Returns false when there is no Engine. A null id defaults to the class's canonical name,
		// and that id is the key the LocalActivityManager uses for the child activity.
		if (Engine.getInstance() == null) {
			return false;
		}

		ActivityGroup mainActivity = (ActivityGroup) Engine.getInstance()
				.getMainActivity();
		if (id == null) {
			id = cls.getCanonicalName();
		}

		Log.d(TAG, "Show [" + id + "] main Activity[" + mainActivity + "]");

		// When enabled, showing one of the listed tab screens saves its id in configuration so the
		// last tab can be restored; other screens are not saved.
		if (ScreenServiceModule.rememberLastTab == true) {
			if (id.equalsIgnoreCase(ScreenServiceModule.classDialer.getCanonicalName()) 
				|| id.equalsIgnoreCase(ScreenServiceModule.classContacts.getCanonicalName()) 
				|| id.equalsIgnoreCase(ScreenServiceModule.classHistory.getCanonicalName())
				|| id.equalsIgnoreCase(ScreenServiceModule.classVideoMail.getCanonicalName())
				|| id.equalsIgnoreCase(ScreenServiceModule.classBooking.getCanonicalName())) {
				mConfigurationService.putString("IVES_LAST_SCREEN_DISPLAYED.",id,true);
			}
		}

		final Intent intent = new Intent(NgnApplication.getContext(), cls);
		// Extra data also sets CLEAR_TOP; without data the intent carries no flags.
		if(data != null) {
			intent.putExtras(data);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		// The id extra is written after the caller's extras, so it replaces any id key supplied in
		// data.
		intent.putExtra("id", id);

		Bundle bundle = intent.getExtras();
		if(bundle != null) {
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				Log.d(TAG, String.format("%s %s (%s)", key,
						value.toString(), value.getClass().getName()));
			}
		}
		// Starts or resumes the child activity under id; a null window means nothing is shown and
		// the ring is left untouched.
		final Window window2add =   mainActivity.getLocalActivityManager().startActivity(id, intent);

		if (window2add != null) {

			final View view = window2add.getDecorView();

			// The main activity must contain a LinearLayout with this id; its previous content is
			// removed and replaced by the child's decor view.
			final LinearLayout layout = (LinearLayout)mainActivity.findViewById(ScreenServiceModule.mainLayoutID);

			// replace the main layout content with the started activity's view
			layout.removeAllViews();
			layout.addView(view,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));
			
			Log.d(TAG, "show mainWindow  [" + window2add + "] ");
			
			// Advances the ring index with wrap-around and reuses an existing entry object in
			// place. For example, index 3 plus one wraps to slot 0.
			if (addToHistory == true) {
				mLastScreensIdx++;
				if(mLastScreensIdx == MAX_HISTORY_VIEW)
					mLastScreensIdx = 0;
				
				cLastScreens l = mLastScreens[mLastScreensIdx];
				if(l == null)
					mLastScreens[mLastScreensIdx] = new cLastScreens(cls,id);
				else
					l.setLastScreens(cls,id);
			}
			
			return true;
		}
		Log.d(TAG, "show  [" + id + "] failed , null windows  !");
		return false;
	}

	public	boolean show(Class<? extends Activity> cls, String id, boolean addToHistory) {
		return show(cls, id, addToHistory, null);
	}
	
	@Override
	public boolean show(Class<? extends Activity> cls) {
		return show(cls, null);
	}

	@Override
	public  void runOnUiThread(final Runnable action )
	{
		// Without a main activity the action is dropped and only an error is logged.
		if(Engine.getInstance().getMainActivity() != null )
			Engine.getInstance().getMainActivity().runOnUiThread(action);
		else
			Log.e(this.getClass().getCanonicalName(),"No Main activity");
	}

	@Override
	public boolean destroy(String id) {
		// Destroys and finishes the child activity with this id; returns false only when the main
		// activity has no LocalActivityManager.
		Log.d(TAG, "destroy " + id);
		LocalActivityManager lam = ((ActivityGroup) Engine.getInstance()
				.getMainActivity()).getLocalActivityManager();
		if (lam != null) {
			lam.destroyActivity(id, true);
			return true;
		}
		return false;
	}

	@Override
	public synchronized IBaseScreen getCurrentScreen() {
		// Null while exiting; otherwise the current child of the LocalActivityManager, cast to
		// IBaseScreen.
		if (appIsExit()) {
			return null;
		}
		return (IBaseScreen) ((ActivityGroup) Engine.getInstance()
				.getMainActivity()).getLocalActivityManager().getCurrentActivity();
	}

	@Override
	public IBaseScreen getScreen(String id) {
		// Returns null when no child has this id, and throws ClassCastException if the child does
		// not implement IBaseScreen.
		return (IBaseScreen) ((ActivityGroup) Engine.getInstance()
				.getMainActivity()).getLocalActivityManager().getActivity(id);
	}

	@Override
	public void setScreenPrefReference(final BaseScreen screenPreferences) {
		Log.v(TAG, "Setting preference screen reference.");
		mScreenPreferences = screenPreferences;
		mIsScreenPreferencesActive = true;
	}

	@Override
	public void removeScreenPrefReference() {
		Log.v(TAG, "Removing preference screen reference.");
		mScreenPreferences = null;
		mIsScreenPreferencesActive = false;
	}

	@Override
	public void DestroyConfig() {
		// Asks the registered preferences screen to destroy its preferences; does nothing when no
		// screen is registered.
		Log.v(TAG, "Incoming call : is preferences screen active : " + mIsScreenPreferencesActive);
		if(mIsScreenPreferencesActive == true) {
			Log.v(TAG, "Asking to destroy prefs needed.");
			mScreenPreferences.destroyPrefs();
		}
	}

	@Override
	public boolean appIsExit() {
		// A missing Engine, main activity or service manager is treated as exiting, so callers
		// show nothing; otherwise the service manager decides.
		if(Engine.getInstance() != null && Engine.getInstance().getMainActivity() != null && serviceManager!=null  )
		{
			final boolean exit = serviceManager.appIsExit();
			Log.d(TAG,"appIsExit:: "+exit);
			return exit;
		}
		return true;
	}

	@Override
	public synchronized void msgBoxExit(Context context) {
		// No dialog is shown when the app is already exiting.
		final boolean exit = appIsExit();
		Log.d(TAG, "msgBoxExit:"+exit);
		if (exit == true) {
			return;
		}
		showAlertDialogExit(context);
	}

	@Override
	public void setWebViewDisplayErrorWV(boolean display) {
		mWebViewDisplayErrorWV = display;
	}

	@Override
	public boolean isWebViewDisplayErrorWV() {
		return mWebViewDisplayErrorWV;
	}

	@Override
	public boolean callRequest(final String callDestination, final NgnMediaType callType) { 
		boolean  ret= false;
		// Only stores destination and media type in the external-command service for later
		// handling, then returns false.
		mExtCmdService.setExtCmdCallRequest(callDestination);
		mExtCmdService.setExtCmdCallMediaType(callType);
		return ret;
	}


	@Override
	public void setWebViewLoader(final WebView image) {
		mHomeWebview = image;
	}
	
	@Override
	public void hideKeyboard(final Context context, View rootView) {
	    // Flag 0 hides the soft keyboard even when it was shown explicitly.
	    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
	}

	public void showAlertDialogExit(Context context) {
		Log.d(TAG,"showAlertDialogExit");
		// Yes asks the service manager to exit the main activity, and No cancels the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, ScreenServiceModule.exitAlertDialogThemeID);

		builder.setMessage(ScreenServiceModule.exitAlertDialogText);
		builder.setPositiveButton(ScreenServiceModule.exitAlertDialogYes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				if(serviceManager!=null)
					serviceManager.exitMain();
			}
		});

		builder.setNegativeButton(ScreenServiceModule.exitAlertDialogNo, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (exitAlertDialog.isShowing()) {
					exitAlertDialog.cancel();
				}
			}
		});

		// Stored in a field so the No handler can reach the dialog built here; each call replaces
		// it.
		exitAlertDialog = builder.create();
		exitAlertDialog.show();
	}

	@Override
	public boolean sendUrl2service(String url) {
		// Returns false and sends nothing.
		return false;
	}

}
