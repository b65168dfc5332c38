/*
 * Hosts a WebView that shows the booking pages of a remote web application. On each resume, except
 * when coming back from the file picker, it builds the page address from the configured web-view
 * home and a stored hashTemp token. A background CheckUrl task first probes that address: 200
 * leads to processFinish, which loads the page and arms a 25-second watchdog; 401 triggers a token
 * renewal, after which the address is rebuilt; network failures, 404 and 503 show a bundled error
 * page. A progress dialog covers loading and is hidden at 100 % progress, on error or by the
 * watchdog. Uploads requested by the page go through a system file chooser, and two flags keep
 * onStop and onResume from wiping or reloading the page around that trip.
 */
package org.fenvavia.imsdroid.Screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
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

import org.fenvavia.imsdroid.Utils.ExternalActions;
import org.fenvavia.imsdroid.Utils.HashTempRenewal;
import org.fenvavia.imsdroid.Utils.IAsyncResponse;
import org.fenvavia.imsdroid.Utils.IAsyncResponseJSON;
import org.fenvavia.imsdroid.Utils.RequestIdentifier;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnNetworkService;
import org.json.JSONArray;

public class ScreenTabBooking extends AppCompatBaseScreen implements IAsyncResponse{
	private static String TAG = ScreenTabBooking.class.getCanonicalName();
	/**
	 * Request code that ties the chooser result back to onActivityResult; it only needs to be
	 * unique within this activity.
	 */
	private static final int FILE_CHOOSER_RESULT_CODE = 5173;
	private WebView mWebview;
	/**
	 * Set by the chrome client at 100 % progress and read by loaderTask; it is reset on pause and
	 * before each load so the watchdog judges only the current load.
	 */
	private boolean isPageLoadedComplete = false;
	private ScreenWidgets  mScreenWidgets;
	private URI mSourceURI;
	private final INgnConfigurationService mConfigurationService;
	private ProgressDialog progressDialog;
	private Timer myTimer;

	/**
	 * Only one of these two callbacks is set per chooser trip, depending on which callback style
	 * the WebView used, and each is cleared after its result is delivered.
	 */
	private ValueCallback<Uri> uploadMessage;
	private ValueCallback<Uri[]> uploadMessageAboveL;
	private AsyncTask<Void, Void, Void> checkURL;
	/**
	 * Counts renewal attempts for this activity instance; the shown code never resets it, so the
	 * limit applies across resumes.
	 */
	private int processFinishErrorHashTempCount=0;
	private static int MAX_ERROR_HASHTEMP_RETRY = 5;
	/**
	 * fileBrowserOpened is set when the chooser starts and protects the page in onStop;
	 * backFromFileBrowser is set on the chooser result so that the next onResume skips the reload.
	 */
	boolean fileBrowserOpened = false;
	boolean backFromFileBrowser = false;

	public ScreenTabBooking() {
		super(BaseScreen.SCREEN_TYPE.TAB_BOOKING, TAG);
		Log.d(TAG, "Build ScreenTabBooking");

		// Read in the constructor, before onCreate, and later used to fetch the hashTemp token for
		// each page address.
		mConfigurationService = getEngine().getConfigurationService();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_screen_tab_messaging);

		mWebview = (WebView) findViewById(R.id.activity_screen_tab_messaging_webview);
		mWebview.setWebChromeClient(new DjanahWebChromeClient());
		mWebview.setWebViewClient(new DjanahWebViewClient());
		WebSettings settings = mWebview.getSettings();
		// activer le javascript
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setDomStorageEnabled(true);
		// mode de cache par défaut
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);

		// ne pas autoriser le WebView a acceder aux fichiers sur le periphérique
		settings.setAllowFileAccess(false);

		// activer l'inspecteur WebView
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// This is a static switch, so it applies to every WebView in the process, not only
			// this one.
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		mWebview.onResume();

		// onPause nulls the widgets, so they are fetched and initialised with this activity again
		// on every resume.
		if (mScreenWidgets == null){
			mScreenWidgets = ScreenWidgets.getInstance();
			mScreenWidgets.init(this);
		}

		// A reload here would replace the page that asked for a file, and its upload callback
		// would be lost.
		if (!backFromFileBrowser) {
			loadWebViewContent();
			// Not cancellable, so it stays up until progress reaches 100 %, an error or the
			// watchdog hides it, or onPause dismisses it.
			progressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
			progressDialog.setTitle("");
			progressDialog.setMessage(getString(R.string.Loading_wait));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		} else backFromFileBrowser = false;
	}


	private void loadWebViewContent() {
		// Structure de l'URL: hashTemp=VALUE&service=VALUE&template=VALUE
		String hashTemp;
		try {
			// If no token is stored, the empty default is sent; a 401 answer sends CheckUrl into
			// renewal, and renewal calls this method again.
			hashTemp = mConfigurationService.getString("IVES_HASHTEMP.", "");
			StringBuilder webviewAddress = new StringBuilder();
			//url à changer pour la configuration du WebView
			webviewAddress.append(((Engine) Engine.getInstance()).getScreenService().getWebViewHome());
			//ajout de la page à charger
			webviewAddress.append("&page=reservations/reservations.php");
			//ajout des paramètres
			String params = String.format("?hashTemp=%s&service=%s&template=%s",hashTemp,"reservations","webview");
			webviewAddress.append(URLEncoder.encode(params,"UTF-8"));
			mSourceURI = new URI(webviewAddress.toString());
			Log.d(TAG,"url booking: "+mSourceURI.getPath());
			CheckUrl checkUrl = new CheckUrl(mSourceURI);
			checkUrl.delegate = this;
			// The thread-pool executor lets the check run beside other AsyncTasks instead of
			// waiting in the default serial queue.
			checkUrl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
			Log.e(TAG, "Exception : " + e);
		}
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		// Nulled so that the next onResume re-initialises the widgets for this activity.
		mScreenWidgets = null;
		isPageLoadedComplete = false;
		// Cancelling stops a pending loaderTask from swapping in the error page after the screen
		// has left the foreground.
		if(myTimer != null)myTimer.cancel();
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
		mWebview.onPause();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		// The chooser covering this activity also triggers onStop; wiping the cache, page and
		// cookies then would drop the page that is waiting for the file.
		if (!fileBrowserOpened) {
			mWebview.clearCache(true);
			mWebview.loadUrl("about:blank");
			ClearCookies(this);
		}
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}


	/**
	 * From API 21 the asynchronous removeAllCookies is followed by flush to persist the change;
	 * older releases do the removal synchronously inside a CookieSyncManager start/stop/sync
	 * cycle.
	 */
	public static void ClearCookies(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Log.d(TAG, "Using ClearCookies code for API >=" + String.valueOf(Build.VERSION_CODES.LOLLIPOP));
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();
		} else {
			Log.d(TAG, "Using ClearCookies code for API <" + String.valueOf(Build.VERSION_CODES.LOLLIPOP));
			CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
			cookieSyncMngr.startSync();
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			cookieSyncMngr.stopSync();
			cookieSyncMngr.sync();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
			case FILE_CHOOSER_RESULT_CODE:
				// Nothing is done when no page callback is waiting, for example if a result has
				// already been delivered.
				if (uploadMessage == null && uploadMessageAboveL == null)
					return;

				Uri resultUri = null;

				// A cancelled pick or a missing intent leaves the result null; delivering null
				// still completes the page's callback, which WebView expects for a cancel.
				if (intent != null && resultCode == Activity.RESULT_OK) {
					resultUri = intent.getData();
				}
				backFromFileBrowser = true;
				fileBrowserOpened = false;

				// The array-style callback takes priority, and only one of the two is filled per
				// trip.
				if (uploadMessageAboveL != null) {
					onActivityResultAboveL(requestCode, resultCode, intent);
				}
				else if (uploadMessage != null) {
					uploadMessage.onReceiveValue(resultUri);
					uploadMessage = null;
				}
				break;
		}
	}

	/**
	 * Converts bytes to mebibytes: 3,145,728 bytes / 1,048,576 gives 3.0.
	 */
	private double getFileSize(long p_bytes){
		String mbSize = String.valueOf(p_bytes);
		double parsedMbSize = Double.parseDouble(mbSize) / (1024.0 * 1024.0);
		return parsedMbSize;
	}

	/**
	 * A cancelled pick yields null. On RESULT_OK every ClipData item's URI is copied into the
	 * array, but a non-null data string then replaces the array with that single URI. The callback
	 * is cleared after each call so it fires only once.
	 */
	private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
			return;

		Uri[] results = null;

		if (resultCode == Activity.RESULT_OK) {
			if (intent != null) {
				String dataString = intent.getDataString();
				ClipData clipData = intent.getClipData();
				if (clipData != null) {
					results = new Uri[clipData.getItemCount()];
					for (int i = 0; i < clipData.getItemCount(); i++) {
						ClipData.Item item = clipData.getItemAt(i);
						results[i] = item.getUri();
					}
				}
				if (dataString != null)
					results = new Uri[]{Uri.parse(dataString)};
			}

		}

		uploadMessageAboveL.onReceiveValue(results);
		uploadMessageAboveL = null;
	}

	private class DjanahWebChromeClient extends WebChromeClient
	{
		@Override
		public void onProgressChanged(WebView view, int newProgress){
			Log.d(TAG, "onProgressChanged newProgress: "+newProgress);
			// hide() keeps the dialog object for reuse. The flag tells loaderTask that this load
			// finished in time.
			if (newProgress == 100) {
				if (progressDialog != null) {
					progressDialog.hide();
				}
				isPageLoadedComplete = true;
			}
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
								   final JsResult result) {
			// A native dialog stands in for the page's confirm(). Every way to close it (OK,
			// Cancel, back or a tap outside) resolves the JsResult, which the page's script waits
			// on. Returning true tells WebView that this client handles the prompt.
			new AlertDialog.Builder(view.getContext(), ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int which) {
									result.confirm();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int which) {
									result.cancel();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									result.cancel();
								}
							}).show();
			return true;
		}

		// File chooser callback used by older WebView versions
		public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
			// This single-URI callback is consumed in onActivityResult.
			uploadMessage = valueCallback;
			openFileChooser();
		}

		// Lollipop Version 5
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
			uploadMessageAboveL = filePathCallback;
			openFileChooser();
			return true;
		}

		private void openFileChooser(){
			fileBrowserOpened = true;
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			startActivityForResult(Intent.createChooser(intent, "File Browser"), FILE_CHOOSER_RESULT_CODE);
		}
	}

	private class DjanahWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			Log.d(TAG, "shouldOverrideUrlLoading");
			final String protocol = "djanah://";
			if (url.startsWith(protocol)) {
				final Context applicationContext = getApplicationContext();
				Uri urlData = Uri.parse(url);
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,urlData);
				Log.d(TAG,"Intent: "+intent.getAction());
				new ExternalActions(applicationContext).AnalyseIntent(intent);
				return true;
			}
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.e(TAG,"ErrorCode: "+errorCode);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			Log.d(TAG, "::onPageStarted: "+url);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{

		}
	}
	/**
	 * Runs on the Timer's background thread 25 s after a load starts. The UI work is posted to the
	 * main thread, and the dialog is read into a local because onPause on the UI thread can null
	 * the field between the check and its use.
	 */
	class loaderTask extends TimerTask {
		public void run()
		{
			Log.d(TAG, "Times UP");
			if (isPageLoadedComplete)
			{
				Log.d(TAG, "isPageLoadedComplete");
			}
			else
			{
				Log.d(TAG, "!isPageLoadedComplete");
				final ProgressDialog dialog = progressDialog;
				if (dialog != null && dialog.isShowing()) {
					runOnUiThread(new Runnable() {
						public void run() {
							mWebview.stopLoading();
							dialog.hide();
							progressDialog = null;
							mWebview.loadUrl("file:///android_asset/www/Common/error.html");
						}
					});
				}
			}
		}
	}


	/**
	 * Probes the page address with a GET before the WebView loads it. doInBackground returns one
	 * of the status codes below, and onPostExecute acts on it on the UI thread.
	 */
	private class CheckUrl extends AsyncTask<String, String, Integer> implements IAsyncResponseJSON{

		private final String TAG = CheckUrl.class.getCanonicalName();
		private static final int CHECKURL_CONNECT_KO = 2;
		private static final int CHECKURL_REQUEST_KO = 3;
		private static final int CHECKURL_HASHTEMP_KO = 4;
		private static final int CHECKURL_OK = 1;
		private URI mSourceUri = null;
		public IAsyncResponse delegate = null;

		public CheckUrl(URI p_URI) {
			mSourceUri = p_URI;
			Log.v(TAG,"URL TO OPEN = "+mSourceUri.getPath());
		}

		@Override
		protected Integer doInBackground(String... srs) {
			// Starts as a request failure, so any path that does not set it reports that.
			Integer status = CHECKURL_REQUEST_KO;
			final INgnNetworkService networkService = NgnEngine.getInstance().getNetworkService();
			Log.d(TAG, "doInBackground : Start http request ");
			int attempts = 0;
			// Waits up to 20 × 500 ms = 10 s for the network, checking each round whether the task
			// was cancelled.
			while (attempts < 20  &&  ! networkService.IsConnected()) {
				try {
					if (this.isCancelled()) { //User cancelled the request
						return CHECKURL_CONNECT_KO;
					}
					Thread.sleep( 500 );
					Log.d(TAG, "doInBackground wait network!");
				} catch( InterruptedException e ) {
					e.printStackTrace();
				}
				attempts++;
			}

			// Still offline after the wait, so the error page is shown.
			if  (! networkService.IsConnected()) {
				Log.d(TAG, "doInBackground no network started !");

				return CHECKURL_CONNECT_KO;
			}

			try {
				HttpURLConnection con = (HttpURLConnection) (new URL(mSourceUri.toString()).openConnection());
				con.setDoOutput(false);
				con.setRequestMethod("GET");
				con.setRequestProperty("Accept-Charset", "UTF-8");
				// The connect and read timeouts are 30 s each, so with the 10 s network wait the
				// worst case is about 70 s.
				con.setConnectTimeout(30000); //set timeout to 30 seconds
				con.setReadTimeout(30000);

				con.connect();

				final int status_code = con.getResponseCode();
				con.disconnect();
				// 200 means OK, 401 means the token was refused, and 404 or 503 means a connection
				// failure; any other status is treated as OK and the page is loaded anyway.
				// Exceptions map to a request failure.
				if(status_code == HttpURLConnection.HTTP_OK){
					status = CHECKURL_OK;
				}
				else if(status_code == HttpURLConnection.HTTP_UNAUTHORIZED){
					status = CHECKURL_HASHTEMP_KO;
				}
				else if(status_code == HttpURLConnection.HTTP_NOT_FOUND || status_code == HttpURLConnection.HTTP_UNAVAILABLE){
					status = CHECKURL_CONNECT_KO;
					Log.d(TAG,"response: "+status_code);
				}
				else{
					con.disconnect();
					status = CHECKURL_OK;
				}
			}
			catch (Exception ex) {
				Log.e(TAG, "TaskHttpConnection [" + mSourceUri.getPath() + "] error" + ex.getMessage());
				status = CHECKURL_REQUEST_KO;
			}
			return status;
		}

		protected void onPostExecute(Integer result) {
			Log.d(TAG,"onPostExecute result:"+result);

			switch(result) {
				case CHECKURL_OK:
					Log.d(TAG,"CheckUrl success");
					delegate.processFinish();
					break;
				// Both failure codes lead to the same bundled error page.
				case CHECKURL_CONNECT_KO:
				case CHECKURL_REQUEST_KO:
					Log.d(TAG,"CheckUrl identification failed");
					if (progressDialog != null) {
						progressDialog.hide();
					}
					mWebview.loadUrl("file:///android_asset/www/Common/error.html");
					break;
				case CHECKURL_HASHTEMP_KO:
					Log.d(TAG,"CheckUrl hashtemp failed");
					renewHashTemp();
					break;
				default:
					break;
			}
		}

		private void renewHashTemp(){
			// Up to MAX_ERROR_HASHTEMP_RETRY (5) attempts. Past the limit, only the progress
			// dialog is hidden and the WebView keeps its current content.
			if(processFinishErrorHashTempCount < MAX_ERROR_HASHTEMP_RETRY) {
				try {
					// This task is registered as the renewal's delegate so that
					// processFinishSuccessHashTemp below can restart the load.
					new HashTempRenewal(getApplicationContext()).delegate = this;
					processFinishErrorHashTempCount++;
				} catch (Exception e) {
					Log.e(TAG, "renewHashTemp failed :" + e.getMessage());
				}
			}
			else {
				Log.d(TAG, "Renewing HashTemp failed " + processFinishErrorHashTempCount + " times. Stop retrying now.");
				if(progressDialog != null){
					progressDialog.hide();
				}
			}
		}

		@Override
		public void processFinishSuccessHashTemp(RequestIdentifier p_requestIdentifier) {
			Log.d(TAG,"processFinishSuccessHashTemp");
			// Rereads hashTemp from configuration and starts a fresh CheckUrl; the progress dialog
			// shown in onResume stays up meanwhile.
			loadWebViewContent();
		}

		@Override
		public void processFinishSuccess(RequestIdentifier p_requestIdentifier) {

		}

		@Override
		public void processFinishError(RequestIdentifier p_requestIdentifier) {

		}

		@Override
		public void processFinishErrorHashTemp(RequestIdentifier p_requestIdentifier) {

		}

		@Override
		public void processFinishJSON(JSONArray p_output) {

		}

		@Override
		public void processFinishJSON(JSONArray p_output, RequestIdentifier p_requestIdentifier) {

		}

		@Override
		public void processJSONError(String p_error) {

		}
	}

	@Override
	public void processFinish() {
		Log.d(TAG,"checkURL processFinish. Now loading WebView content...");
		// The old timer is cancelled, so after repeated checks only one watchdog is pending.
		isPageLoadedComplete = false;
		mWebview.loadUrl(mSourceURI.toString());
		if(myTimer != null)myTimer.cancel();
		myTimer = new Timer();
		// 25000 ms = 25 s for the page to reach 100 % before the error page replaces it.
		myTimer.schedule(new loaderTask(), 25000);
	}

	@Override
	public boolean hasBack()
	{
		return false;
	}

}
