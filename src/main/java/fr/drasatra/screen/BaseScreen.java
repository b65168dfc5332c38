/*
 * Base activity for the app's screens: each screen carries a SCREEN_TYPE and an id, and looks up
 * the screen service from the Engine singleton when it is constructed. Key presses go first
 * through the static processKeyDown. It asks the screen service for the current screen and uses
 * that screen's type to consume the key, hand it back to the platform, or navigate via
 * return2screen. Subclasses also get a single progress dialog guarded by the activity's monitor, a
 * theme applied before layout inflation, and helpers for media paths, running-service checks and
 * reflective prefs teardown.
 */
package fr.drasatra.screen;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;

import fr.drasatra.engine.Engine;
import fr.drasatra.services.ServiceManager;
import fr.drasatra.services.ServiceProvider;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.PreferencesUtils;

public abstract class BaseScreen extends Activity implements IBaseScreen {

	private final static String TAG = BaseScreen.class.getCanonicalName();
	
	/**
	 * Kinds of screen; processKeyDown switches on these to choose back, volume and menu key
	 * handling, so a new type gets the default back path unless it is added there.
	 */
	public enum SCREEN_TYPE{
		ABOUT_T,
		AV_QUEUE_T,
		CHAT_T, 
		CHAT_QUEUE_T,
		CODECS_T, 
		CONTACTS_T, 
		DIALER_T, 
		FILETRANSFER_QUEUE_T, 
		FILETRANSFER_VIEW_T, 
		HOME_T, 
		IDENTITY_T, 
		INTERCEPT_CALL_T, 
		GENERAL_T, 
		MESSAGING_T, 
		NATT_T, 
		NETWORK_T,
		PRESENCE_T, 
		QOS_T, 
		SETTINGS_T, 
		SECURITY_T,
		SPLASH_T,
		WEBVIEW_T,
		LOGIN_T,
		STATUS_T,
		PICTURE_T,
		HTTPPOST_T,
		LOSTPASSWORD_T,
		DELETEACCOUNT_T,
		TAB_CONTACTS_T,
		TAB_CONTACTS_T_FRAGMENT,
		TAB_SEARCH_CONTACTS_T_FRAGMENT,
		TAB_HISTORY_T,
		TAB_INFO_T,
		TAB_ONLINE,
		TAB_MESSAGES_T,
		PREFERENCES_T,
		TAB_MESSAGING,
		TAB_BOOKING,
		TAB_WEBVIEW_CONTACTS_T, 
		TAB_WEBVIEW_HISTORY_T, 
		TAB_WEBVIEW_DIALER_T, 
		TAB_WEBVIEW_PREFERENCES_T,
		AV_T,
		SCREEN_INCOMING
	}
	protected SCREEN_TYPE mType;
	protected String mId;
	/**
	 * Obtained once in the constructor, so the Engine instance must already hold its screen
	 * service when a screen is built.
	 */
	protected final IScreenService mScreenService;
	
	private final INgnSipService mBaseScreenSipService;
	/**
	 * At most one dialog at a time; it is read and written only inside synchronized(this), and
	 * nulled when cancelled.
	 */
	protected ProgressDialog mProgressDialog;
	/**
	 * Runs the runnables of the OnUiThread helpers below; it has to be assigned before those
	 * helpers are called.
	 */
	protected Handler mHanler;
	
	protected BaseScreen(SCREEN_TYPE TypeActivity, String id) {
	
		this.mType = TypeActivity;
		this.mId = id;
		this.mScreenService = ((Engine)Engine.getInstance()).getScreenService();
		this.mBaseScreenSipService = ((Engine)Engine.getInstance()).getSipService();
	}
	
	/**
	 * Sets the same fields as the two-argument constructor; the boolean is never read.
	 */
	protected BaseScreen(SCREEN_TYPE TypeActivity, String id, boolean bDontUseThisConstructor) {
		
		this.mType = TypeActivity;
		this.mId = id;
		this.mScreenService = ((Engine)Engine.getInstance()).getScreenService();
		this.mBaseScreenSipService = ((Engine)Engine.getInstance()).getSipService();
	}
	
	protected Engine getEngine(){
		return ((Engine)Engine.getInstance());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		// The theme has to be set before super.setContentView inflates the layout, or the views
		// are built with the previous theme.
		this.setTheme(PreferencesUtils.getThemeResId());

		super.setContentView(layoutResID);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Static key routing runs first; only keys it does not consume reach the platform default.
		if(processKeyDown(keyCode, event)){
			return true;
		}
		else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();		
	}
	
	public String getId(){
		return this.mId;
	}

	/**
	 * @return the type
	 */
	public SCREEN_TYPE getType() {
		return mType;
	}

	/**
	 * @param type the type to set
	 */
	public void setScreenType(SCREEN_TYPE type) {
		this.mType = type;
	}	
	
	public boolean back(){
		return this.mScreenService.back();
	}
	
	/**
	 * Does nothing when a dialog is already showing, so a second call neither replaces it nor
	 * updates its message.
	 */
	protected void showInProgress(String message, boolean indeterminate, boolean cancelable){
		synchronized(this){
			if(this.mProgressDialog == null){
				this.mProgressDialog = new ProgressDialog(this);
				this.mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// The identity check keeps a late cancel of an old dialog from clearing a
						// newer dialog that is now held in the field.
						synchronized(BaseScreen.this){
							if(mProgressDialog == dialog){
								mProgressDialog = null;
							}
						}
					}
				});
				this.mProgressDialog.setMessage(message);
				this.mProgressDialog.setIndeterminate(indeterminate);
				this.mProgressDialog.setCancelable(cancelable);
				this.mProgressDialog.show();
			}
		}
	}
	
	protected void cancelInProgress(){
		synchronized(this){
			if(this.mProgressDialog != null){
				// Whether the cancel listener runs before or after the next line, the field ends
				// up null, because the listener only nulls it while it still points to this
				// dialog.
				this.mProgressDialog.cancel();
				this.mProgressDialog = null;
			}
		}
	}

	protected void cancelInProgressOnUiThread(){
		// Posting lets callers on any thread dismiss the dialog from the handler's thread.
		this.mHanler.post(new Runnable() {
			@Override
			public void run() {
				cancelInProgress();
			}
		});
	}
	
	protected void showInProgressOnUiThread(final String text, final boolean bIndeterminate, final boolean bCancelable){
		this.mHanler.post(new Runnable() {
			@Override
			public void run() {
				showInProgress(text, bIndeterminate, bCancelable);
			}
		});
	}
	
	/**
	 * Defaults report no options menu and no back handling; processKeyDown's menu branch reads
	 * hasMenu.
	 */
	@Override
	public boolean createOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean hasMenu() {
		return false;
	}

	@Override
	public boolean hasBack() {
		return false;
	}
	
	protected void showNoNetworkMsg() {
		
	}
	
	/**
	 * Resolves a content URI to the file path stored in the media DATA column of its first row. If
	 * the query throws, has no rows or lacks that column, the exception is printed, the cursor is
	 * closed and null is returned.
	 */
	protected String getPath(Uri uri) {
		String[] projection = {MediaColumns.DATA};  
		Cursor cursor = getApplicationContext().getContentResolver().query(uri, projection, null, null, null); 
		try {
			int column_index = cursor.getColumnIndexOrThrow(MediaColumns.DATA);  
			cursor.moveToFirst();  
			String ret = cursor.getString(column_index);
			cursor.close();			
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	} 
	
	/**
	 * Returns true when the key is consumed. The back key on its first press (repeat count 0) is
	 * routed by the current screen's type, except on the dialer, where it falls through to false.
	 * Volume keys are consumed only on the AV screen, and only if the service manager reports that
	 * it handled the change. The menu key on its first press is consumed unless the current screen
	 * is an Activity that has a menu.
	 */
	public static boolean processKeyDown(int keyCode, KeyEvent event){
		final IScreenService screenService = ((Engine)Engine.getInstance()).getScreenService();
		final IBaseScreen currentScreen = screenService.getCurrentScreen();
		((Engine)Engine.getInstance()).getSipService();
		final ServiceManager serviceManager = ((ServiceProvider)NgnApplication.getContext()).provideServiceManager();
		
		if(currentScreen != null){
			Log.d(TAG, "processKeyDown keycode[" + keyCode + "] KeyEvent[" + event + "] CurrentScreen[" + currentScreen.getType() + "]");
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && currentScreen.getType() != SCREEN_TYPE.DIALER_T) {
				switch(currentScreen.getType()){
					// These screens swallow the back key entirely, so it never leaves them.
					case LOGIN_T:
					case PICTURE_T:
					case AV_T:
					case HTTPPOST_T:
					case TAB_CONTACTS_T_FRAGMENT:
					case TAB_SEARCH_CONTACTS_T_FRAGMENT:
							Log.d(TAG, "processKeyDown on makePicture / on call / httppost / login... no action .");
							return true;
					// Returning false hands the key back, so the calling activity applies its
					// default back handling.
					case WEBVIEW_T:
						return false;					
					case TAB_HISTORY_T:
						// The history tab gets the event through its own onKeyDown.
						return ((Activity)currentScreen).onKeyDown(keyCode, event);
					default:
						return screenService.return2screen();
				}
			}
			else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP){
				if(currentScreen.getType() == SCREEN_TYPE.AV_T){
					Log.d(TAG, "intercepting volume changed event");
					if(serviceManager != null){
						// volumeChanged receives true for volume down and false for volume up.
						if(serviceManager.volumeChanged(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)){
							return true;
						}
					}
				}
			}
			else if(keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0){
				
				if(currentScreen instanceof Activity && currentScreen.hasMenu()){
					// default menu screen will be opened
					return false;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Calls destroyPrefs on the current screen by reflection, but only when a class below
	 * BaseScreen overrides it; if the method is still the one declared here, it only logs.
	 * Reflection errors are logged, not thrown.
	 */
	public void destroyPrefs() {
		IBaseScreen bs = ((Engine)Engine.getInstance()).getScreenService().getCurrentScreen();
		Log.d(TAG, "destroyPrefs :" + bs.getClass());
	    try {
	        if(bs instanceof Activity && bs.getClass().getMethod("destroyPrefs").getDeclaringClass() != BaseScreen.class){
	                bs.getClass().getMethod("destroyPrefs").invoke(bs);
	        }
	        else
				Log.d(TAG, "destroyPrefs [" + bs.getClass() + "] failed");
	    } catch (Exception e) {
	            Log.d(TAG, "destroyPrefs " + bs + " exception " + e.getMessage());
	    }
	}
	
	/**
	 * Matches the class's fully qualified name against the component class of every running
	 * service; Integer.MAX_VALUE asks for all of them.
	 */
	public boolean isMyServiceRunning(Class<?> cls) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (cls.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
}
