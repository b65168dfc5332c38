/*
 * Loads a messaging web page into a WebView after first probing its URL in the background.
 * onResume builds the URL from a stored hash token, starts a CheckUrl task and shows a progress
 * dialog. CheckUrl waits for the network and sends a GET; on success processFinish loads the page
 * and arms a 25 s timer, a 401 leads to hash renewal and a fresh load, and other failures show a
 * local error page. The timer thread, the chrome client and the UI thread share the progressDialog
 * and isPageLoadedComplete flags. onPause and onStop cancel the timer, drop the dialog and wipe
 * cache and cookies.
 */
package org.fenvavia.imsdroid.Screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.drasatra.djanah.R;
import fr.drasatra.engine.Engine;
import fr.drasatra.screen.BaseScreen;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.fenvavia.imsdroid.Utils.HashTempRenewal;
import org.fenvavia.imsdroid.Utils.IAsyncResponse;
import org.fenvavia.imsdroid.Utils.IAsyncResponseJSON;
import org.fenvavia.imsdroid.Utils.RequestIdentifier;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnNetworkService;
import org.json.JSONArray;

public class ScreenTabMessaging extends AppCompatBaseScreen implements IAsyncResponse {
	
	private static final String TAG = ScreenTabMessaging.class.getCanonicalName();

	/**
	 * Holds the 25 s page-load watchdog; a new Timer is created per load because a cancelled Timer
	 * cannot schedule again.
	 */
	private Timer myTimer; 
	/**
	 * Volatile because the watchdog timer thread reads it; it is null before the first onResume
	 * and after the watchdog shows the error page.
	 */
	private volatile ProgressDialog progressDialog;
	private WebView mWebview;
	private URI mSourceURI;
	private ScreenWidgets mScreenWidgets;
	private final INgnConfigurationService mConfigurationService;
	/**
	 * Set true by the chrome client at 100% progress and reset on each load and on pause; the
	 * watchdog reads it from its own thread.
	 */
	private volatile boolean isPageLoadedComplete = false;
	private AsyncTask<Void, Void, Void> checkURL;
	
	
	public ScreenTabMessaging() {
        super(BaseScreen.SCREEN_TYPE.TAB_MESSAGING, TAG);
        Log.d(TAG, "Build ScreenTabMessaging");
        // Taken once here and kept final, so loadWebViewContent always reads the hash token
        // through this service.
        mConfigurationService = getEngine().getConfigurationService();
    
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_screen_tab_messaging);
		mWebview = (WebView)findViewById(R.id.activity_screen_tab_messaging_webview);
		//init webview client and WebChrome
		mWebview.setWebChromeClient(new DjanahWebChromeClient());
		mWebview.setWebViewClient(new DjanahWebViewClient());

		//webview setting
        WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        //Enable webstorage like localStorage
        webSettings.setDomStorageEnabled(true);
        //use cache if available
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowFileAccess(false);			
	}

	@Override
	protected void onStart() {
		super.onStart();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG,"onResume");
		mWebview.onResume();
		// Cleared in onPause, so a resume after a real pause runs init again on the shared
		// instance.
		if(this.mScreenWidgets == null){//onResume() methods of the screen may also be called when onButtonClick action start a new activity and return 
            this.mScreenWidgets = ScreenWidgets.getInstance();
            this.mScreenWidgets.init(this);
        }
		loadWebViewContent();
		// The dialog is created after the check task starts, but onPostExecute runs on the UI
		// thread only after onResume returns, so the dialog exists by then.
		progressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
		progressDialog.setTitle("");
		progressDialog.setMessage(getString(R.string.Loading_wait));
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
		
	}

	private void loadWebViewContent() {
		try{
			// Read on every call, so a renewed token is picked up when
			// processFinishSuccessHashTemp calls this again.
			String IVES_HASHTEMP = mConfigurationService.getString("IVES_HASHTEMP.", "");
			StringBuilder webview_url = new StringBuilder(((Engine)Engine.getInstance()).getScreenService().getWebViewHome());
			webview_url.append("&page=");
			webview_url.append("client/messagerie.php");
			
			String _params;
			
			if (Engine.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
				_params = String.format("?hashTemp=%s&dir_rtl=true", IVES_HASHTEMP);
			} else {
				_params = String.format("?hashTemp=%s", IVES_HASHTEMP);
			}		
			// The whole query is encoded and appended after the page value, e.g. token abc gives
			// "...&page=client/messagerie.php%3FhashTemp%3Dabc".
			webview_url.append(URLEncoder.encode(_params, "UTF-8"));
			mSourceURI         = new URI(webview_url.toString());
			CheckUrl checkUrl	= new CheckUrl(mSourceURI);
			checkUrl.delegate = this;
			// The thread pool executor lets this check run alongside other AsyncTasks instead of
			// queuing behind them on the serial executor.
			checkUrl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			Log.d(TAG,"URI host: " + mSourceURI.getHost());
		}catch (Exception exep){
			Log.e(TAG, "Exception : " + exep);
		}
	}
	
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		mScreenWidgets = null;
		isPageLoadedComplete = false;
		// Stops the watchdog so it cannot put the error page in a paused screen.
		if (myTimer != null) {
			myTimer.cancel();
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		mWebview.onPause();
	}
	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		// Cache, page and cookies are dropped on every stop, so each resume loads the page afresh
		// with the current token.
		mWebview.clearCache(true);
		mWebview.loadUrl("about:blank");
		ClearCookies(this);
		super.onStop(); 
	}
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}
	
	/**
	 * Remove all WebView cookies.
	 * @param context
	 */

	@SuppressWarnings("deprecation")
	public static void ClearCookies(Context context)
	{
	    // From API 21 CookieManager removes and flushes cookies itself; older versions need
	    // CookieSyncManager to push the removal to storage.
	    if (Build.VERSION.SDK_INT >= 21) // Lollipop
	    {
	    	Log.d(TAG,"Using ClearCookies code for API >=" + String.valueOf(Build.VERSION_CODES.LOLLIPOP));
	    	CookieManager.getInstance().removeAllCookies(null);
	    	CookieManager.getInstance().flush();
	    }
	    else
	    {
	    	Log.d(TAG,"Using ClearCookies code for API <" + String.valueOf(Build.VERSION_CODES.LOLLIPOP));
	        CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(context);
	        cookieSyncMngr.startSync();
	        CookieManager cookieManager=CookieManager.getInstance();
	        cookieManager.removeAllCookie();
	        cookieManager.removeSessionCookie();
	        cookieSyncMngr.stopSync();
	        cookieSyncMngr.sync();
	        
	    }
	}
	
	@Override
	public void processFinish()
	{
		Log.d(TAG, "checkURL processFinish. Now loading WebView content...");
		// Reset before loading so an earlier page's 100% progress cannot satisfy the new watchdog.
		isPageLoadedComplete = false;
		mWebview.loadUrl(mSourceURI.toString());
		if (myTimer != null) {
			myTimer.cancel();
		}
		myTimer = new Timer(); 
		// Fires once after 25 s; if the page has not reached 100% progress by then, the error page
		// is shown.
		myTimer.schedule(new loaderTask(), 25000); 	
	}
	
	@Override
	public boolean hasBack() {
		return false;
	}
	
	 class loaderTask extends TimerTask { 
		@Override
		public void run() {
			Log.d(TAG,"Times UP");
			if(isPageLoadedComplete)
			{
				Log.d(TAG,"isPageLoadedComplete");
			}
			else
			{
				Log.d(TAG,"!isPageLoadedComplete");
				if (progressDialog != null && progressDialog.isShowing()) {
					// The check is repeated on the UI thread because the page may finish or the
					// dialog may go away between the timer thread's check and this runnable.
					ScreenTabMessaging.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isPageLoadedComplete || progressDialog == null || !progressDialog.isShowing()) {
								return;
							}
							mWebview.stopLoading();
							progressDialog.dismiss();
							// Set to null so later progress or check callbacks skip the dialog.
							progressDialog = null;
							mWebview.loadUrl("file:///android_asset/www/Common/error.html");
						} 
					});
				}
			}
		}
	}
	
	private class DjanahWebChromeClient extends WebChromeClient {
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			Log.d(TAG,"onProgressChanged newProgress: " + newProgress);
			// Only full progress counts as loaded; hide keeps the dialog object, which onPause
			// later dismisses.
			if (newProgress == 100) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.hide();
				}
				isPageLoadedComplete = true;
			}		
		}
		
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			
			// Every path, OK, Cancel or back-out, completes the JsResult, so the page's confirm()
			// call always gets an answer.
			new AlertDialog.Builder(view.getContext(), 5)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
				})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							result.cancel();
						}
				})
				.show();
			// True tells the WebView this app shows the confirm dialog itself.
			return true;
		}

	}
	
	private class DjanahWebViewClient extends WebViewClient {
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG,"::onPageStarted: " + url);			
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// False lets the WebView follow every link in place rather than handing it to another
			// app.
			return false;
		}		
		
		@Override
		public void onPageFinished(WebView view, String url) {
		}	
		
		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
			Log.e(TAG,"ErrorCode: " + errorCode);
		}
	}
	
	/**
	 * Probes the page URL before the WebView loads it and turns the outcome into one of four codes
	 * that onPostExecute acts on.
	 */
	private class CheckUrl extends AsyncTask<String, String, Integer> implements IAsyncResponseJSON {
		private final String TAG = CheckUrl.class.getCanonicalName();
		private static final int CHECKURL_OK = 1;
		private static final int CHECKURL_CONNECT_KO = 2;
		private static final int CHECKURL_REQUEST_KO = 3;
		private static final int CHECKURL_HASHTEMP_KO = 4;
		private URI mSourceUri;
		/**
		 * Set by the screen before execution; only the success path calls it.
		 */
		public IAsyncResponse delegate = null;
		
		public CheckUrl(URI p_URI) {
			mSourceUri         = p_URI; 
			Log.v(TAG,"URL TO OPEN host = " + mSourceUri.getHost());
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			// Stays the request-failure code unless the GET completes; the network wait can return
			// the connect-failure code first.
			Integer ResponseCode = CHECKURL_REQUEST_KO;
			INgnNetworkService networkService = NgnEngine.getInstance().getNetworkService();
			Log.d(TAG,"doInBackground : Start http request ");
			// wait up to 20 * 500 ms for the network to come up
			for (int nb = 0; nb < 20 && !networkService.IsConnected(); nb++) {
				try {
					// A cancelled task reports a connect failure, which shows the error page.
					if (this.isCancelled()) {
						return CHECKURL_CONNECT_KO;
					}
					Thread.sleep(500);
					Log.d(TAG,"doInBackground wait network!");
				} catch (InterruptedException e) {					
					e.printStackTrace();
				}
			}
			
			// Checked again because the loop can end on its count with the network still down.
			if (networkService.IsConnected() == false) {
				Log.d(TAG,"doInBackground no network started !");
				return CHECKURL_CONNECT_KO;
			}
			
			try {
				URL url   = new URL(mSourceUri.toString());

				//setup connection
				HttpURLConnection urlConnection= (HttpURLConnection) url.openConnection();

				urlConnection.setDoOutput(false);
				urlConnection.setRequestMethod("GET");
				urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
				// The connect and read steps are each bounded, at 30 s.
				urlConnection.setConnectTimeout(30000);
				urlConnection.setReadTimeout(urlConnection.getConnectTimeout());
				urlConnection.connect();
				//WARNING - this code is important the http request will be never execute without it.
				ResponseCode = urlConnection.getResponseCode();
				urlConnection.disconnect();
				// A 401 (expired hashTemp) leads to its renewal; any other HTTP status counts as
				// success here; only an exception thrown while connecting gives CHECKURL_REQUEST_KO.
				ResponseCode = ResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED ? CHECKURL_HASHTEMP_KO : CHECKURL_OK;
			} catch (Exception exep) {
				Log.e(TAG, "TaskHttpConnection [" + mSourceUri.getHost() + "] error" + exep.getMessage());
				ResponseCode = CHECKURL_REQUEST_KO;
			}
	
			return ResponseCode;
	}
		
		
		@Override
		protected void onPostExecute(Integer result) {
			Log.d(TAG,"onPostExecute result:" +  result);
			// The network wait and the request give the failure codes that show the error page.
			switch (result) {
				case CHECKURL_OK:
					Log.d(TAG,"CheckUrl success" );
					//could be start the loadUrl
					delegate.processFinish();
					break;
				case CHECKURL_HASHTEMP_KO:
					Log.d(TAG,"CheckUrl hashtemp failed");
					// The dialog stays up while the token is renewed.
					renewHashTemp();
					break;
				case CHECKURL_REQUEST_KO:
				case CHECKURL_CONNECT_KO:
					Log.d(TAG,"CheckUrl identification failed");
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.hide();
					}
					mWebview.loadUrl("file:///android_asset/www/Common/error.html");
					break;
			}
		}


		/**
		 * execute HashTempRenewal in case of failure
		 */
		private void renewHashTemp () {
			try {
				// The renewal object gets this task as its delegate, so its success callback
				// reaches processFinishSuccessHashTemp below.
				new HashTempRenewal(ScreenTabMessaging.this.getApplicationContext()).delegate = this;
			} catch (Exception e) {
				Log.e(TAG, "renewHashTemp failed :" + e.getMessage());
			}
		}
		
		/**
		 * These callbacks ignore their outcomes; only hash renewal success acts.
		 */
		@Override
		public void processJSONError(String p_error) {
		}
		
		@Override
		public void processFinishSuccess(RequestIdentifier p_requestIdentifier) {
		}

		@Override
		public void processFinishSuccessHashTemp(RequestIdentifier p_requestIdentifier) {
			Log.d(TAG,"processFinishSuccessHashTemp");
			//call loadWebViewcontent that must normally succeed this time
			loadWebViewContent();
			
		}

		@Override
		public void processFinishError(RequestIdentifier p_requestIdentifier) {
			
		}
		
		@Override
		public void processFinishErrorHashTemp(RequestIdentifier p_requestIdentifier) {
			
		}
		@Override
		public void processFinishJSON(JSONArray output) {
			
		}

		@Override
		public void processFinishJSON(JSONArray output, RequestIdentifier requestIdentifier) {
			
		}
	}
}
