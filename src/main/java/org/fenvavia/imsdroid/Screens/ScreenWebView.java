/*
 * Hosts three stacked WebViews in one screen (a splash page, a home page and an error page) and
 * switches their visibility as pages load or fail and as network and SIP registration events
 * arrive. init runs from onCreate and again from each onResume; it finds the views, attaches a
 * djanahWebViewClient and a djanahWebChromeClient to each, and reads the visibility flags kept in
 * the screen service. The show* methods write those flags back, so they survive the screen being
 * rebuilt. Home-page URLs pass through completeUrl, which appends status and pending
 * external-command values as query parameters while SIP is registered. The inner network receiver
 * is started in init and stopped in onPause; it reloads pages on connectivity changes and, on
 * REGISTRATION_OK, starts any pending outgoing call through startRegistrationSuccess.
 */
package org.fenvavia.imsdroid.Screens;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import fr.drasatra.djanah.R;
import fr.drasatra.engine.Engine;
import fr.drasatra.screen.BaseScreen;

import java.io.File;

import org.fenvavia.imsdroid.Utils.ExternalActions;
import org.fenvavia.imsdroid.Utils.SendEvents;
import org.fenvavia.imsdroid.Utils.UtilsNetworkBroadcast;
import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnNetworkEventArgs;
import org.fenvavia.ngn.events.NgnNetworkEventTypes;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnExtCmdService;
import org.fenvavia.ngn.services.INgnNetworkService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.services.impl.NgnExtCmdService;

public class ScreenWebView extends BaseScreen {
	private static final String TAG = ScreenWebView.class.getCanonicalName();

	/**
	 * getMimeType returns DJANAH_MIME_TYPE for URLs that have no known extension but contain
	 * DJANAH_MIME. DJANAH_SCHEME and the two web schemes decide how shouldOverrideUrlLoading
	 * routes a link.
	 */
	private static final String DJANAH_MIME_TYPE = "djanah_mime";
	private static final String DJANAH_MIME = "djanah://";
	private static final String DJANAH_SCHEME = "djanah";
	private static final String HTTP_SCHEME = "http";
	private static final String HTTPS_SCHEME = "https";
	
	private static final String ERROR_URL = "file:///android_asset/www/Common/error.html";
	private static final String SPLASH_URL = "file:///android_asset/www/"+Engine.getAppName()+"/splashscreen.html";
	
	private static final int WEBVIEW_MAX_CACHE_DAYS_DURATION=0;

	private static final boolean useBrowserHistory =false; 
	
	/**
	 * The splash, home and error views overlap in the layout and only their visibility changes.
	 * showSplash(false) sets the splash view and its two clients to null, and the next init
	 * rebuilds them.
	 */
	private WebView mSplashWebview=null;
	private WebView mHomeWebview=null;

	private WebView mErrorWebView=null;
	/**
	 * Read-only text field that shows the description passed to onReceivedError; showError(false)
	 * empties and hides it.
	 */
	public EditText mEtErrorText;
	private static final String ERROR_WEBVIEW_NAME="errorWV";
	
	private static final String SPLASH_WEBVIEW_NAME="splashWV";
	private static final String HOME_WEBVIEW_NAME="homeWV"; 
	
	/**
	 * init creates each client only while its field is null.
	 */
	private volatile WebViewClient mSplashWebViewClient=null; 
	private volatile WebChromeClient mSplashWebChromeClient=null;
	private volatile WebViewClient mHomeWebViewClient=null;
	private volatile WebChromeClient mHomeWebChromeClient=null;

	
	private volatile WebViewClient mErrorWebViewClient=null; 
	private volatile WebChromeClient mErrorWebChromeClient=null;
	
	private ProgressBar mLoadingPgb = null;
	/**
	 * Visibility flags that the show* methods copy to the screen service and that init reads back.
	 */
	private boolean  mDisplayHomeWV = false;
	private boolean mDisplaySplashWV = false;	
	private boolean mDisplayErrorWV = false;
	/**
	 * Set when the network comes back while the error view is showing. The next home load that
	 * reaches 100% then hides the error view and clears this flag.
	 */
	private boolean mReturnFromErrorWV=false;
	
	
	/**
	 * Holds a value only between shouldOverrideUrlLoading loading an http(s) link and the home
	 * view's next onPageStarted, which stores the URL and sets this back to null.
	 */
	private String mLastUrl = null;
	/**
	 * Static, so every instance shares it. init sets it true, except in dev run mode, where the
	 * screen service supplies the value.
	 */
	private static boolean mCacheCleaned = false;
	/**
	 * When true, init turns on DOM storage for the home view. The file-access and cache-mode calls
	 * in the same block are overwritten a few lines later.
	 */
	private boolean  mUseAppCache = true;
	/**
	 * While this is false, init hides the progress bar and showProgress does nothing.
	 */
	private boolean  mUseEmbProgress=false ;
	private boolean mUseZoom= false;  // use web client zoom
	
	/**
	 * Selects the internal cache folder in getCachePath; when false, an external folder is used.
	 */
	private boolean mUseDefaultCache = true; 
	/**
	 * Stays false until the first onResume; after that, a resume without network is only logged.
	 */
	private boolean mAldreadyLoaded= false;
	
	private final INgnSipService mSipService;
	private final INgnNetworkService mNetworkService;
	private final INgnExtCmdService mExtCmdService;
	
	private static final int MENU_QUIT = 0;
	private final static boolean DEV =  true ;

	
	/**
	 * The services are fetched once here and kept final. The zoom flag is read again on every
	 * init, so a changed setting takes effect on the next resume.
	 */
	public ScreenWebView() {
		super(SCREEN_TYPE.WEBVIEW_T, TAG);
		
		this.mExtCmdService = getEngine().getExtCmdService();
		this.mNetworkService = getEngine().getNetworkService();
		this.mSipService =  getEngine().getSipService();
		this.mUseZoom= getEngine().getConfigurationService().getBoolean("GENERAL_USE_WEB_ZOOM.", false);
	}
	
	
	@Override
	public boolean createOptionsMenu(Menu menu) {
		// Adds a single quit item; onOptionsItemSelected answers it with the screen service's exit
		// message box.
		menu.add(Menu.NONE, MENU_QUIT, Menu.NONE, getString(R.string.string_exit))
		.setIcon(R.drawable.exit_48b);       
        return true;
    }
		
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_QUIT:
        	mScreenService.msgBoxExit(this);
            return true;
        default:
        	
            return super.onOptionsItemSelected(item);
        }
    }
	
	
	/**
	 * Created with the instance. onCreate gives it this screen as its context before init starts
	 * it.
	 */
	private UtilsNetworkBroadcast mNetwokBroadcastRecv = new MyUtilsNetworkBroadcast();
	
	/**
	 * Sends the call-status events raised in startRegistrationSuccess.
	 */
	private SendEvents mEvents = new SendEvents(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.v(TAG, "onCreate");
		
		setContentView(R.layout.screen_web_view);
		
		// The field becomes non-editable by disabling it and removing its key listener, and it
		// starts empty and hidden.
		mEtErrorText = (EditText)findViewById(R.id.errorText);
		mEtErrorText.setEnabled(false);
		mEtErrorText.setKeyListener(null);
		mEtErrorText.setText("");
		mEtErrorText.setVisibility(android.view.View.GONE);
		// setBackground exists from API 16 and older versions use the deprecated
		// setBackgroundDrawable; both take null, which removes the field's background.
		if (NgnApplication.getSDKVersion() >= 16 ) {
            mEtErrorText.setBackground(null);
	    } else {
            mEtErrorText.setBackgroundDrawable(null);  
        }
		
		if(mNetwokBroadcastRecv!= null){
			mNetwokBroadcastRecv.setContext(this);
		}
		
		init();
	}
	
	/**
	 * Runs from onCreate and from every onResume. The null checks let a second run reuse the views
	 * and clients already set up and recreate only what showSplash(false) cleared.
	 */
	private void init (){

		mScreenService.lockScreen(this);
		
		this.mUseZoom= getEngine().getConfigurationService().getBoolean("GENERAL_USE_WEB_ZOOM.", false);
		// onPause stops the receiver, so each resume starts it again; the isStarted check stops a
		// double start when onCreate and onResume both run init.
		if (mNetwokBroadcastRecv!= null ){
			if (!mNetwokBroadcastRecv.isStarted()){
				mNetwokBroadcastRecv.start();
			}
		}	
		
		if (mLoadingPgb == null) {
			mLoadingPgb = (ProgressBar) findViewById(R.id.screen_webview_pgb);
			if (! mUseEmbProgress )
				mLoadingPgb.setVisibility(android.view.View.GONE);
		}		
		
		// Each view gets its own client pair. djanahWebChromeClient.onProgressChanged checks the
		// name passed here, and the logs show it.
		if (mSplashWebViewClient == null) {
			mSplashWebViewClient = new djanahWebViewClient(SPLASH_WEBVIEW_NAME, this);
		}
		
		if (mSplashWebChromeClient == null) {
			mSplashWebChromeClient  = new djanahWebChromeClient(SPLASH_WEBVIEW_NAME);
		}
		
		if (mHomeWebViewClient == null) {
			mHomeWebViewClient = new djanahWebViewClient(HOME_WEBVIEW_NAME, this);
		}
		
		if (mHomeWebChromeClient == null) {
			mHomeWebChromeClient  = new djanahWebChromeClient(HOME_WEBVIEW_NAME);
		}

		if (mErrorWebViewClient == null) {
			mErrorWebViewClient = new djanahWebViewClient(ERROR_WEBVIEW_NAME, this);
		}
		if (mErrorWebChromeClient == null) {
			mErrorWebChromeClient = new djanahWebChromeClient(ERROR_WEBVIEW_NAME);
		}
		
		if (mSplashWebview == null) {
			mSplashWebview = (WebView) findViewById(R.id.screen_webview_container_splash);
			mSplashWebview.setBackgroundColor(getResources().getColor(R.color.black));
			mSplashWebview.setWebChromeClient(mSplashWebChromeClient);
			mSplashWebview.setWebViewClient(mSplashWebViewClient);
			mSplashWebview.getSettings().setJavaScriptEnabled(true);
			mSplashWebview.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT); // from netWork or from cache
			mSplashWebview.getSettings().setAllowFileAccess(false); 
		}
		// The zoom settings sit outside the null check, so a changed zoom flag also reaches a view
		// that already exists.
		mSplashWebview.getSettings().setSupportZoom(mUseZoom);
		mSplashWebview.getSettings().setBuiltInZoomControls(mUseZoom);		
		
		if (mHomeWebview == null) {

			mHomeWebview = (WebView) findViewById(R.id.screen_webview_container_home);
			mHomeWebview.setBackgroundColor(getResources().getColor(R.color.white));
			mHomeWebview.setWebViewClient(mHomeWebViewClient);
			mHomeWebview.setWebChromeClient(mHomeWebChromeClient);			
			mHomeWebview.getSettings().setJavaScriptEnabled(true);
			
			// setDisplayZoomControls exists from API 11 and setLoadWithOverviewMode from API 7,
			// hence the version guards.
			if (NgnApplication.getSDKVersion()>= 11) {
				mHomeWebview.getSettings().setDisplayZoomControls(false);
			}

			if (NgnApplication.getSDKVersion()>= 7) {
				mHomeWebview.getSettings().setLoadWithOverviewMode(true);
			}
			
			if (mUseAppCache) {
				mHomeWebview.getSettings().setDomStorageEnabled(true);
				mHomeWebview.getSettings().setAllowFileAccess(true);
				mHomeWebview.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT); // from netWork or from cache
			}
			
			// These later calls override the app-cache block above, so the home view ends with
			// LOAD_DEFAULT caching and file access turned off.
			mHomeWebview.getSettings().setSupportZoom(mUseZoom);
			mHomeWebview.getSettings().setBuiltInZoomControls(mUseZoom);
			
			mHomeWebview.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT); // from netWork or from cache
			mHomeWebview.getSettings().setAllowFileAccess(false); 
		 
			// setSavePassword is called only on API 18 and below.
			if (NgnApplication.getSDKVersion() <=18 ){
				mHomeWebview.getSettings().setSavePassword(false);
			}
			
			// The home view is handed to the screen service only after it has been configured.
			mScreenService.setWebViewLoader(mHomeWebview); 
		}

		if (mErrorWebView == null) {
			mErrorWebView = (WebView) findViewById(R.id.screen_webview_container_error);
			mErrorWebView.setBackgroundColor(getResources().getColor(R.color.black));
			mErrorWebView.setWebViewClient(mErrorWebViewClient);
			mErrorWebView.setWebChromeClient(mErrorWebChromeClient);
			
			if (NgnApplication.getSDKVersion()>= 11) {
				mErrorWebView.getSettings().setDisplayZoomControls(false);
			}

			if (NgnApplication.getSDKVersion()>= 7) {
				mErrorWebView.getSettings().setLoadWithOverviewMode(true);
			}
			
			mErrorWebView.getSettings().setJavaScriptEnabled(true);
		}
		mErrorWebView.getSettings().setSupportZoom(mUseZoom);
		mErrorWebView.getSettings().setBuiltInZoomControls(mUseZoom);
		mErrorWebView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT); // from netWork or from cache
		mErrorWebView.getSettings().setAllowFileAccess(false); 
		
		mCacheCleaned= true;		
		if (Engine.getRunMode() == Engine.eRunningMode.RUN_IN_DEV) 
			mCacheCleaned =  mScreenService.isWebViewCacheCleaned();
		
		// The flags saved by the show* methods are read back here, and onResume applies them.
		mDisplayHomeWV =  mScreenService.isWebViewDisplayHomeWV();
		mDisplaySplashWV =  mScreenService.isWebViewDisplaySplashWV();

		// This runs after the flags are read, so the error view always starts hidden and the
		// stored error flag is reset to false. As a result, onResume passes false to showError.
		showError(false);
		
		Log.d(TAG, "Init runMode[" + Engine.getRunMode() + "] " );	
	}

	/**
	 * With mUseDefaultCache set, returns the app's internal cache directory. Otherwise it returns
	 * <storage>/<app name>/.cache, using the public DCIM directory from API 8 and the external
	 * storage root before that. A plain file at that path is deleted so that a directory can be
	 * created, and any exception falls back to the internal path.
	 */
	private String getCachePath(){
		String path;
		if (mUseDefaultCache)
			path = "/data/data/" + getPackageName() + "/cache";
		else{
			if (NgnApplication.getSDKVersion()< 8) {		
				path = String.format("%s/%s/.cache", Environment.getExternalStorageDirectory().getAbsolutePath(),Engine.getAppName());
			}else{
				path = String.format("%s/%s/.cache", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath(),Engine.getAppName());
			}
			File exDir;
			try {
				exDir = new File(path);
				boolean isExist = exDir.exists();
				boolean isDir= exDir.isDirectory();
				if( isExist && ! isDir ){
					exDir.delete();
					isExist =false;
				}
				
				if( !isExist  ){
					exDir.mkdirs();
				}									
			} catch (Exception e) {
				Log.e(TAG,"Error getCachePath/file exist" + e.getMessage() );
				// switch to default storage
				path= "/data/data/" + getPackageName() + "/cache";
			}	
		}
		
		Log.d(TAG,"WebView app cache [" +path +"]");
		return path;  
	}
	
	@Override
	public void onStart(){
		super.onStart();
		Log.v(TAG, "onStart");
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		Log.v(TAG, "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
		
		// Restores the home view's back/forward history and page state from the saved bundle.
		if(mHomeWebview!= null)
			mHomeWebview.restoreState(savedInstanceState);
	}
	
	/**
	 * Handles only the back key. If the screen service reports a page to go back to, the home view
	 * loads that URL with completeUrl parameters, the error view is swapped for the home view if
	 * needed, and the key is consumed. Otherwise the exit box is shown and the key still reaches
	 * super.onKeyDown, as every other key does.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean canGoBack= mScreenService.getWebViewLastUrlCanGoBack();
		
		Log.d(TAG , "onKeyDown keycode[" + keyCode +"] KeyEvent[" +  event + "] can goback:" + canGoBack);

        switch (keyCode) {
                
                case KeyEvent.KEYCODE_BACK:
                		if (canGoBack) {
                			mHomeWebview.loadUrl(completeUrl(mScreenService.getWebViewLastUrl(true)));
                			if (mDisplayErrorWV){
                				showError(false);
            					showHomePage(true);
            				}    
                    		return (true);
                		}else {
                			mScreenService.msgBoxExit(this);
                		}
        }
        
        return (super.onKeyDown(keyCode, event));
    }


    
	@Override
	public void onResume() {
		super.onResume();
		
		Log.v(TAG, "onResume");
		
		boolean sendExterneCmdActivated= false;
		// init runs first so that a splash view cleared by showSplash(false) is found again before
		// loadUrl is called on it.
		init();
		
		// A pending outgoing-call hash or login forces the splash-only path only when SIP is not
		// yet registered.
		if (mSipService.isValid()){
			Log.d(TAG , "Already register");
		}
		else{
			if (!mExtCmdService.getExtCmdOutCallHash().equals("")
					|| !mExtCmdService.getExtCmdLogin().equals("") ){
				sendExterneCmdActivated = true;
			}
		}
		
		//	NetworkAlivibilty
		if (mAldreadyLoaded && !mNetworkService.IsConnected()) {
			Log.d(TAG , "OnResume , but already loaded and network invalid, application return on foreground after network lost ! ");
		}

		mAldreadyLoaded= true;
					
		// With a pending external command, only the splash page loads and shows, and the home view
		// stays hidden with its current page. Otherwise all three views load and their stored
		// visibility is applied.
		if ( sendExterneCmdActivated  ){
			
			mSplashWebview.loadUrl(SPLASH_URL); 
			showSplash(true);
			showError(false);
			showHomePage(false);	
			
		}else{
			mHomeWebview.loadUrl(completeUrl(mScreenService.getWebViewLastUrl(false)));
			mErrorWebView.loadUrl(ERROR_URL);
			mSplashWebview.loadUrl(SPLASH_URL);

			showError(mDisplayErrorWV);
			showSplash(mDisplaySplashWV);
			showHomePage(mDisplayHomeWV);
		}


	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.v(TAG, "onPause");
		// Stops network events while the screen is in the background; the next init starts them
		// again.
		if(mNetwokBroadcastRecv!= null)
			mNetwokBroadcastRecv.stop();
		
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		Log.v(TAG, "onDestroy");
	}

	/**
	 * Steps back through the home view's own history. When there is no history the press is
	 * ignored, because super.onBackPressed is not called.
	 */
	@Override
	public void onBackPressed() {
		Log.v(TAG, "onBackPressed");
		if (mHomeWebview.canGoBack()) {
			Log.v(TAG, "WebView can go back");
			mHomeWebview.goBack();
		}
	}
	
	@Override
	public boolean hasBack() {
		
		return true;
	}
	
	@Override
	public boolean hasMenu() {
		
		return true;
	}
	
	private String completeUrl(final String p_url){
		String res= p_url;
    	String sep= "?";
		if (! mSipService.isValid() )
			return res;
		
		if ( p_url != null) {
			// hasQuery only checks the URL for "?". After the first appended part it is set to
			// true, so every later part starts with "&".
			boolean hasQuery= p_url.contains(sep);
			
			if (! p_url.contains("status=")){
				res= String.format("%s%s%s=%s",
						res,
						( hasQuery )?"&":sep,
						"status",mExtCmdService.getExtCmdStatus()
						);
				hasQuery = true;
			}
			// The URL-info string is appended as it is, with no name or "=" added.
			if (! mExtCmdService.getUrlInfo().equals("") )	{
				res= String.format("%s%s%s",
						res,
						( hasQuery )?"&":sep,
						mExtCmdService.getUrlInfo()
						);
			hasQuery =true;
		}
		

		if (! mExtCmdService.getInfoRemotePartyUri().equals("") ){
			res= String.format("%s%s%s=%s",
					res,
					( hasQuery )?"&":sep,
					"remotePartyUri",mExtCmdService.getInfoRemotePartyUri()
					);
			hasQuery = true;
		}
		
		// The call request is HTML-encoded, then URL-encoded, before it is added. The other values go in raw.
		if (! mExtCmdService.getExtCmdCallRequest().equals(""))	{
			res= String.format("%s%s%s=%s",
					res,
					( hasQuery )?"&":sep,
					"requestCall",Uri.encode(TextUtils.htmlEncode(mExtCmdService.getExtCmdCallRequest()))
					);
			hasQuery = true;
		}
		
		// The media type is written as its enum's string form.
		if (! (mExtCmdService.getExtCmdCallMediaType() == NgnMediaType.None) ) {
			res= String.format("%s%s%s=%s",
					res,
					( hasQuery )?"&":sep,
					"mediaType",mExtCmdService.getExtCmdCallMediaType()
					);
		}
	    }
		Log.d(TAG,p_url + " -> " + res);
		return res;
	}
	


	/**
	 * The flag goes to the screen service before the view changes. Hiding also drops the view and
	 * both of its clients so that init finds and configures them again. The null check makes
	 * repeated hides harmless, but showing needs an init since the last hide.
	 */
	private void showSplash(final boolean p_doDisplay) {
		mDisplaySplashWV= p_doDisplay;
		mScreenService.setWebViewDisplaySplashWV(mDisplaySplashWV);
		if (p_doDisplay){
			Log.v(TAG,"showSplash: true");
			mSplashWebview.setVisibility(android.view.View.VISIBLE);
		}
		else{
			Log.v(TAG,"showSplash: false");
			if (mSplashWebview != null){
				mSplashWebview.setVisibility(android.view.View.GONE);
				mSplashWebview = null;
				mSplashWebViewClient=null;
				mSplashWebChromeClient=null;
			}
		}
		
	}

	/**
	 * Showing requests progress 50. Hiding also empties and hides the error text, which must
	 * already exist, while the error view itself is null-checked.
	 */
	private void showError(final boolean p_doDisplay) {
		mDisplayErrorWV= p_doDisplay;
		mScreenService.setWebViewDisplayErrorWV(mDisplayErrorWV);
		if (p_doDisplay){
			Log.v(TAG,"showError: true");
			mErrorWebView.setVisibility(android.view.View.VISIBLE);
			showProgress(true, 50);
		}
		else{
			Log.v(TAG,"showError: false");
			mEtErrorText.setText("");
			mEtErrorText.setVisibility(android.view.View.GONE);
			if (mErrorWebView != null){
				mErrorWebView.setVisibility(android.view.View.GONE);
				showProgress(false, 0);
			}
		}
		
	}

	/**
	 * The home view is never dropped, so both branches assume init has already run.
	 */
	private void showHomePage(final boolean p_doDisplay) {
		mDisplayHomeWV= p_doDisplay;
		mScreenService.setWebViewDisplayHomeWV(p_doDisplay);
		if (p_doDisplay){
			Log.v(TAG,"showHomePage: true");
			mHomeWebview.setVisibility(android.view.View.VISIBLE);
		}
		else{
			Log.v(TAG,"showHomePage: false");
			mHomeWebview.setVisibility(android.view.View.GONE);
		}
		
	}

	/**
	 * Does nothing unless mUseEmbProgress is true. Callers pass -1 together with false, and that
	 * value is then ignored.
	 */
	private void showProgress(final boolean p_doDisplay, final int p_progress) {
	
		if (mUseEmbProgress ){
			if (p_doDisplay){
				Log.v(TAG,"showProgress: true");
				mLoadingPgb.setVisibility(android.view.View.VISIBLE);
				mLoadingPgb.setProgress(p_progress);
			}
			else{
				Log.v(TAG,"showProgress: false");
				mLoadingPgb.setVisibility(android.view.View.GONE);
			}
		}
		
	}
	
	public static void clearCache(final Context context, final int numDays )
	{
	}


	static int clearCacheFolder(final File dir, final int numDays) 
	{
		return 0;
	}
	
	/**
	 * Handles network and SIP registration broadcasts delivered through UtilsNetworkBroadcast. An
	 * event whose args extra is missing is logged and dropped.
	 */
	private class MyUtilsNetworkBroadcast extends UtilsNetworkBroadcast {
		
		@Override
		public void handleNetworkEvent(Intent intent){
			
				String action = intent.getAction();
				// Toasts use the context set in onCreate and are skipped when it is null.
				Context ctx = mNetwokBroadcastRecv.getContext();

				if (NgnNetworkEventArgs.ACTION_NETWORK_EVENT.equals(action)) {
					final NgnNetworkEventArgs args = intent.getParcelableExtra(NgnNetworkEventArgs.EXTRA_EMBEDDED);
					if (args == null) {
						Log.e(TAG, "Invalid event args");
						return;
					}

					final NgnNetworkEventTypes event = args.getEventType();
					Log.d(TAG, "BroadcastReceiver onReceive network event " + " action[" + action + "] event[" + event + "] " );

					switch (event) {
					// On reconnect, a showing error view is flagged so the next completed home
					// load hides it. Unless SIP is already registering, the home view then loads
					// the home URL when there is nothing to go back to, or else the last URL.
					case NETWORK_CONNECTED:
						mHomeWebview.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT); // from netWork or from cache
						if (mDisplayErrorWV )
							mReturnFromErrorWV=true;
						
						if( ctx != null )					
							Toast.makeText(ctx, R.string.network_retrived, Toast.LENGTH_SHORT).show();
												
						if ( ! mSipService.getHaveOnRegister()){
                            boolean succeed= mScreenService.getWebViewLastUrlCanGoBack();

                            mHomeWebview.loadUrl(
                                    ( !succeed )
                                            ? mScreenService.getWebViewHome()
                                            : mScreenService.getWebViewLastUrl(false));
						}
						break;

					// On disconnect, the home view reloads the last URL and then SIP is
					// unregistered.
					case NETWORK_DISCONNECTED:
						if( ctx != null )
							Toast.makeText(ctx, R.string.network_disconnected_, Toast.LENGTH_SHORT).show();

						mHomeWebview.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT); // from netWork or from cache

						broadcastNotifStateKO();

						mHomeWebview.loadUrl(mScreenService.getWebViewLastUrl(false));
						mSipService.unRegister();
                        break;
                        default:
                            break;
					}
					

				}


				else if ("org.fenvavia.ngn.events.ACTION_REGISTRATION_CHANGED".equals(action)){
					// Registration failures close the pending external command with a
					// network-error or identity-error status, and REGISTRATION_OK hands over to
					// startRegistrationSuccess.
					final NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
					if (args == null) {
						Log.e(TAG, "Invalid event args");
						return;
					}

					final NgnRegistrationEventTypes event = args.getEventType();
					Log.d(TAG, "BroadcastReceiver onReceive registration event " + " action[" + action + "] event[" + event + "] " );

					switch (event) {

					case REGISTRATION_NOK:
						broadcastNotifStateKO();
						mExtCmdService.endOfExtCmd(null, NgnExtCmdService.eExtCmdStatus.StatusNetworkError);
                        break;


					case UNREGISTRATION_INPROGRESS:
						broadcastNotifStateKO();
						
						Log.v(TAG, "Unregistration in progres ");
                        break;
					case REGISTRATION_INPROGRESS:
						Log.v(TAG, "Registration in progres ");
                        break;

					case UNREGISTRATION_NOK:
						broadcastNotifStateKO();
						
						Log.v(TAG, "Unregistration failed");
                        break;

					case UNREGISTRATION_OK:
						broadcastNotifStateKO();
						Log.v(TAG, "unregistration ");
                        break;

					case REGISTRATION_OK:						
						broadcastNotifStateOK();
						startRegistrationSuccess();
						break;

					case REGISTRATION_IDENT_NOK:						
						broadcastNotifStateKO();
						mExtCmdService.endOfExtCmd(null, NgnExtCmdService.eExtCmdStatus.StatusIdentError);
						break;

					default:
						break;
					}

				}		
		}
	
	}
	
	/**
	 * Called on REGISTRATION_OK. Returns true only when a pending outgoing call was started. In
	 * every other case the home page reloads with its status parameters and the stored login and
	 * password are cleared; the command is closed with StatusTrue when no call was pending.
	 */
	public boolean startRegistrationSuccess(){

	
		// Becomes true only when ScreenAV.makeCall accepts the number.
		boolean isInDemon=false;
		String number= mExtCmdService.getExtCmdOutCallNum();
		if (! number.equals("") ) {
			Log.d(TAG, "startRegistrationSuccess with call :"+number );
			
			// With a number but no valid SIP session, the command ends with a network error;
			// below, the home page still reloads and the login and password are cleared.
			if (! mSipService.isValid()){
				showNoNetworkMsg();
				mExtCmdService.endOfExtCmd(null, NgnExtCmdService.eExtCmdStatus.StatusNetworkError);
			}
			else{
				if ( ScreenAV.makeCall(number) ) {
					isInDemon=true;
				}else {
					// A rejected number sends a CALL_STATE_FAILED status event and ends the
					// command with a number error; the Decline toast shows only when endOfExtCmd
					// returns false.
					mEvents.Send(SendEvents.EventType.EVENT_TYPE_STATUS , SendEvents.EventState.CALL_STATE_FAILED, 0L);
				
					if( ! mExtCmdService.endOfExtCmd(this, NgnExtCmdService.eExtCmdStatus.StatusNumError )){
						Toast.makeText(ScreenWebView.this, R.string.Decline, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	if (! isInDemon) {
		// StatusTrue is sent only when there was no number; when there was one, the command was
		// already ended above.
		if (number.equals(""))
			mExtCmdService.endOfExtCmd(null, NgnExtCmdService.eExtCmdStatus.StatusTrue);
		mHomeWebview.loadUrl(completeUrl(mScreenService.getWebViewLastUrl(false)));
		mExtCmdService.setExtCmdLogin("");  // reset status 
		mExtCmdService.setExtCmdPwd("");    // reset status
	}
	return isInDemon;
	}

	/**
	 * Looks up the MIME type from the URL's file extension. If none is found, a URL containing
	 * DJANAH_MIME gets DJANAH_MIME_TYPE and any other URL gets "unknown", so the result is not
	 * null. For example, "a/b.png" gives "image/png".
	 */
	public static String getMimeType(final String url) { 
        String type = null; 
        String extension = MimeTypeMap.getFileExtensionFromUrl(url); 
        if (extension != null) { 
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension); 
        } 
        if (type == null) {
        	if (url.contains(DJANAH_MIME)){
        		type = DJANAH_MIME_TYPE ;
        	}
        	else
        	{
        		type = "unknown";
        	}
        }
            
        return type; 
}

	/**
	 * One instance per view. mCtx is the owning screen, used for the error text field and passed
	 * to ExternalActions.
	 */
	private class djanahWebViewClient extends WebViewClient {
		
		private String webViewName; 
		private ScreenWebView mCtx;
		public djanahWebViewClient(String p_webViewName , ScreenWebView p_ctx){
			super();
			webViewName=p_webViewName;
			mCtx=p_ctx;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, webViewName + "::onPageStarted: " + url);	
			// Only home-view pages reached through shouldOverrideUrlLoading are stored, and only
			// once per link. Html.fromHtml turns entities back into characters, so "a?x=1&amp;y=2"
			// is stored as "a?x=1&y=2".
			if (view == mHomeWebview) {
				if (mLastUrl != null) {
					mScreenService.setWebViewLastUrl(Html.fromHtml(url).toString());
					mLastUrl= null;
				}
			}
		}


		/**
		 * Always returns true, so no view ever loads a link by itself. In the home view, the app's
		 * own scheme clears the screen service's URL history and goes to ExternalActions. http and
		 * https links set mLastUrl and are loaded here so that onPageStarted stores them, and any
		 * other scheme opens an ACTION_VIEW intent. Links in the splash and error views do
		 * nothing. Exceptions, such as no activity for the intent, are logged and swallowed.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view,  String url)
		{
	        
			try {

			if (view == mHomeWebview){
			 	String scheme= getUriSchemeName(url);
			 	
			 	Log.d(TAG, "shouldOverrideUrlLoading [" + webViewName + "] launch web action scheme[" + scheme + "]");
			 	if ( scheme.equals(DJANAH_SCHEME)) {
					Log.d(TAG, "shouldOverrideUrlLoading [" + webViewName + "] launch web action");

					mScreenService.clearUrlHistory();
			    	new ExternalActions(mCtx).AnalyseUri(url);
					return true;
			    } else if ( scheme.equals(HTTP_SCHEME) || scheme.equals(HTTPS_SCHEME) ) {
            	    mLastUrl = url;
			    	view.loadUrl(url);
			    	
				    return true; 
			    } else  {
			    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url) );
			    	
			    	// FLAG_ACTIVITY_NEW_TASK starts the activity that handles the intent in its
			    	// own task.
			    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    	Log.d(TAG, "shouldOverrideUrlLoading action[" +  intent.getAction() + "] scheme[" + intent.getScheme() + "]  ");
			    	startActivity(intent);
			    	
			    	Log.d(TAG, "shouldOverrideUrlLoading : error sheme not supported [" + webViewName + "] launch web action [" + url + "] scheme[" +scheme + "] ");

			    	return true;
			    }
			
			}
			
			}catch (Exception e) {
				Log.e(TAG , String.format("shouldOverrideUrlLoading error %s", e.getMessage() ));
			}
			return true;
		}
			

	    @Override
	    public void onPageFinished(WebView view, String url) {
		    super.onPageFinished(view, url);
        }
		
		/**
		 * All three views use this deprecated four-argument callback. The description is written
		 * to the error text before showError(true), so it stays visible until a later
		 * showError(false) clears it.
		 */
		@Override
		@SuppressWarnings("deprecation")
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {			
			Log.d(TAG, webViewName + "::onReceivedError: failed: " + failingUrl + ", error code: " + errorCode + " [" + description + "]");

			mCtx.mEtErrorText.setText( description );
			mCtx.mEtErrorText.setVisibility(android.view.View.VISIBLE);
			
			showProgress(false,-1);
			showError(true);	
			
	    }
	}

	/*
	 *  WebChromeClient
	 */
	private class djanahWebChromeClient extends WebChromeClient {
		private String webViewName; 
		public djanahWebChromeClient(String p_webViewName){
			super();
			webViewName=p_webViewName;
		}
		
		
		/**
		 * Acts only for the home view. While the splash or error view is showing, the bar stays
		 * hidden. At 100 the home view is shown and the splash view is dropped, and the error view
		 * is hidden only when a reconnect has set mReturnFromErrorWV. Example: the error view is
		 * showing, the network returns, the home reload reaches 100, and the error view hides and
		 * the flag resets.
		 */
		@Override
		public void onProgressChanged(WebView view, final int p) {
			
			if (webViewName.equals(HOME_WEBVIEW_NAME)) {
				
				Log.v(TAG, webViewName+": onProgressChanged (p="+p+")");
				if (mDisplaySplashWV ||  mDisplayErrorWV ){
					showProgress(false,-1);
				}else{
					if ( mDisplayErrorWV  ){
						showError(false);
						showHomePage(true);
					}
					showProgress(true,p);
				}
				
				
				if (p == 100) {
					showProgress(false,-1);
					showHomePage(true);
					showSplash(false);
					
					if ( mReturnFromErrorWV ){
						showError(false);
						mReturnFromErrorWV=false;
					}
				}						
			}
			
		}
	}
	
	public static String getUriSchemeName(final String p_url){
		
		if (p_url != null){
			Uri url= Uri.parse(p_url);
			if (url!=null){
				if (url.getScheme()!= null )
					return url.getScheme();
			}
			
		}
		return "";
	}
	

}
