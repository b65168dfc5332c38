/*
 * Shows one web page inside a full-screen WebView, opened with a string-resource title and a URL
 * path in its intent extras. Each time the screen resumes, it builds the full address from the
 * screen service's web home, the path and a hashTemp query read from configuration. It then runs
 * CheckUrl off the UI thread to probe that address before pointing the WebView at it. A successful
 * probe calls back processFinish, which loads the page and arms a 25 s timer; the timer and the
 * chrome client's progress callback share isPageLoadedComplete and progressDialog to choose
 * between the page and a bundled error page. Stopping blanks the WebView and wipes its cache and
 * cookies, so every resume starts from scratch.
 */
package org.fenvavia.imsdroid.Screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.drasatra.djanah.BuildConfig;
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
import org.fenvavia.imsdroid.Utils.JSInterfaceIves;
import org.fenvavia.imsdroid.Utils.RequestIdentifier;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnNetworkService;
import org.json.JSONArray;

/**
 * Acts as the IAsyncResponse delegate of its own CheckUrl tasks and receives processFinish when a
 * probe succeeds.
 */
public class ScreenTabWebviewDisplay extends BaseScreen implements IAsyncResponse {

    private static final String TAG = ScreenTabWebviewDisplay.class.getCanonicalName();
    /**
     * Keys of the intent extras read in onCreate: the title is an int string resource id, and the
     * URL is a path appended to the web home.
     */
    public static final String BUNDLE_EXTRA_TITLE = "fr.drasatra.djanah.bundle.extra.title";
    public static final String BUNDLE_EXRA_URL = "fr.drasatra.djanah.bundle.extra.url";

    private WebView mWebview;

    final private INgnConfigurationService mConfigurationService;

    /**
     * Set true only when the page reports progress 100. onPause and processFinish reset it, and
     * loaderTask reads it on the timer thread to decide whether to show the error page.
     */
    private boolean isPageLoadedComplete = false;
    /**
     * Recreated and shown on every onResume. It is hidden by full progress, a failed probe or the
     * timeout, dismissed by onPause and onDestroy, and set to null by loaderTask.
     */
    private ProgressDialog progressDialog;

    /**
     * Full address last built by loadWebViewContent; processFinish loads exactly this, so it must
     * be set before the probe reports success.
     */
    private URI mSourceURI;
    private String mWebViewURL;
    private int mActionBarTitle; // StringResource for tab



    // Timeout timer that shows the error page if loading does not complete
    private Timer myTimer;


    /**
     * Captures the configuration service once; loadWebViewContent reads hashTemp from it on every
     * load.
     */
    public ScreenTabWebviewDisplay() {
        super(SCREEN_TYPE.WEBVIEW_T, TAG);

        Log.d(TAG, "Build ScreenTabWebviewDisplay");

        // Initialize services
        mConfigurationService = getEngine().getConfigurationService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");


        // Without extras both fields keep their defaults, a zero title id and a null path; the
        // contains call in loadWebViewContent then throws, its catch only logs, and no page is
        // probed.
        Bundle myExtras = getIntent().getExtras();
        if (myExtras != null) {
            mActionBarTitle = myExtras.getInt(BUNDLE_EXTRA_TITLE);
            mWebViewURL     = myExtras.getString(BUNDLE_EXRA_URL);
        } else {
            Log.e(TAG, "Intent is empty. It MUST contain a BUNDLE_EXTRA_TITLE AND a BUNDLE_EXTRA_URL.");
        }

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(mActionBarTitle);
        }

        // Only after getActionBar(), which builds the window with the manifest theme's action bar:
        // BaseScreen.setContentView applies the app's theme, which has none.
        setContentView(R.layout.activity_screen_tab_webviewdisplay);

        mWebview = findViewById(R.id.activity_screen_tab_webview);
        mWebview.setWebChromeClient(new DjanahWebChromeClient());
        mWebview.setWebViewClient(new DjanahWebViewClient());


        final WebSettings webSettings = mWebview.getSettings();

        // With JavaScript on, the page's confirm, alert, prompt and beforeunload calls reach
        // DjanahWebChromeClient.
        webSettings.setJavaScriptEnabled(true);

        // Expose the JavaScript interface only when a name is configured
        if (BuildConfig.EXTRA_JS_INTERFACE_NAME != null) {
            final String JSInterfaceName = BuildConfig.EXTRA_JS_INTERFACE_NAME;
            // The object becomes reachable from page script under the configured name.
            mWebview.addJavascriptInterface(new JSInterfaceIves(), JSInterfaceName);
        }

        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDomStorageEnabled(true);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowFileAccess(false);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Returns true for every key, so all key events are consumed; only Back acts, closing the
        // screen rather than stepping back through the WebView's history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
         }
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");


        // Resumes the WebView paused in onPause before a new load starts.
        mWebview.onResume();
        ((Engine) Engine.getInstance()).getScreenService().lockScreen(this);

        // The probe result is delivered later on this same UI thread, so the dialog created just
        // below always exists before onPostExecute hides it.
        loadWebViewContent();

        // spinner shown until the page reports full progress
        progressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
        progressDialog.setTitle("");
        progressDialog.setMessage(getString(R.string.Loading_wait));
        // Not cancelable, so it goes away only through progress 100, a failed probe, the timeout
        // or onPause.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

    }

    /**
     * Builds the full page address and starts a CheckUrl probe for it. Example: with path p,
     * hashTemp h and a left-to-right layout, the suffix is ?hashTemp=h, appended after the web
     * home and p. A path already containing hashTemp gets no suffix. Any exception, such as a
     * malformed URI, is only logged.
     */
    private void loadWebViewContent() {
        try {
            final String hashTemp = mConfigurationService.getString("IVES_HASHTEMP.", "");
            String EXTRA_DIR_RTL = "";
            if (!mWebViewURL.contains("hashTemp")) {
                // Right-to-left layouts add a flag, giving ?hashTemp=h&dir_rtl=true.
                EXTRA_DIR_RTL = (Engine.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) ? String.format("?hashTemp=%s&dir_rtl=true", hashTemp) : String.format("?hashTemp=%s", hashTemp);
            }
            // The whole suffix is encoded, so its ?, = and & are percent-escaped too: ?hashTemp=h
            // becomes %3FhashTemp%3Dh.
            final String encodedUrlExtras = URLEncoder.encode(EXTRA_DIR_RTL, "UTF-8");
            String fullUrl = new StringBuilder(((Engine)Engine.getInstance()).getScreenService().getWebViewHome())
                    .append(mWebViewURL)
                    .append(encodedUrlExtras)
                    .toString();


            // Kept in a field because processFinish loads it once the probe succeeds; each call,
            // including the one after a hashTemp renewal, overwrites it.
            mSourceURI = new URI(fullUrl);
            CheckUrl checkUrl = new CheckUrl(mSourceURI);
            checkUrl.delegate = this;
            // The shared thread pool lets the probe sleep while waiting for the network without
            // holding up AsyncTasks on the default serial executor.
            checkUrl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e);
        }

    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();

        // Reset together with cancelling the timer, so the next resume starts from an unloaded
        // state.
        isPageLoadedComplete = false;

        // Stop loader
        if (myTimer != null) {
            // A cancelled Timer cannot be rescheduled, which is why processFinish creates a new
            // one each time.
            myTimer.cancel();
        }
        mWebview.onPause();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");

        // Clearing the cache, blanking the page and wiping cookies on each stop makes the next
        // onResume fetch everything again with no cookies from the last visit.
        mWebview.clearCache(true);
        mWebview.loadUrl("about:blank");
        ClearCookies(this);


        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @SuppressWarnings("deprecation") // Suppressing warnings for older version.
    public static void ClearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d(TAG, "Using ClearCookies code for API >=" + Build.VERSION_CODES.LOLLIPOP);
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            Log.d(TAG, "Using ClearCookies code for API <" + Build.VERSION_CODES.LOLLIPOP);
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }



    /**
     * Timeout scheduled by processFinish 25 s after a load starts. It runs on the timer thread and
     * posts the WebView work to the UI thread. If the page has not reached full progress while the
     * dialog still shows, it stops the load and shows the bundled error page, nulling the dialog
     * so later null checks skip it.
     */
    class loaderTask extends TimerTask {
        public void run() {
            Log.d(TAG, "Times UP");
            if (isPageLoadedComplete){
                Log.d(TAG, "isPageLoadedComplete");
            } else {
                Log.d(TAG, "!isPageLoadedComplete");
                // The dialog still showing is a second sign that progress has not reached 100.
                if (progressDialog.isShowing()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mWebview.stopLoading();
                            progressDialog.hide();
                            progressDialog = null;
                            mWebview.loadUrl("file:///android_asset/www/Common/error.html");
                        }
                    });
                }
            }
        }
    }

    /**
     * Page starts and errors are only logged; shouldOverrideUrlLoading is the only method here
     * that acts.
     */
    private class DjanahWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "::onPageStarted: " + url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e(TAG, "ErrorCode: " + errorCode);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading");
            try {

                Intent intent = new Intent();
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    String intentData = intent.getData().toString();
                    if (intentData.startsWith("djanah://")) {
                        view.stopLoading();

                        ExternalActions extAction = new ExternalActions(getApplicationContext());
                        extAction.AnalyseIntent(intent);
                        finish();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "shouldOverrideUrlLoading exception: " + e);
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }
    }


    private class DjanahWebChromeClient extends WebChromeClient {
        /**
         * Progress 100 is the only completion signal: it hides the spinner and sets the flag
         * loaderTask checks. The about:blank load in onStop also reaches 100, which processFinish
         * clears before each real load.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Log.d(TAG, "onProgressChanged newProgress: " + newProgress);

            if (newProgress == 100) {
                if (progressDialog != null) {
                    progressDialog.hide();
                }
                isPageLoadedComplete = true;
            }
        }

        /**
         * Shows the page's confirm() as a native dialog and returns true, so the WebView waits on
         * result. OK confirms, while Cancel or dismissing with Back cancels, so each way out
         * settles result.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            Log.d(TAG, "onJSCONFIRM");
            new AlertDialog.Builder(view.getContext(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.cancel();
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    result.cancel();
                                }
                            })
                    .show();
            return true;
        }

        /**
         * Alerts and, below, prompts are only logged and left to the default WebChromeClient
         * handling.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Log.d(TAG, "onJsAlert message: " + message);
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            Log.d(TAG, "onJsPrompt message: " + message);
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        /**
         * Confirms without asking, so a page's beforeunload handler never blocks leaving, such as
         * the about:blank load in onStop.
         */
        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            Log.d(TAG, "onJsBeforeUnload message: " + message);
            result.confirm();
            return true;
        }
    }

    // Checks that the page is reachable before loading it in the WebView
    private class CheckUrl extends
            AsyncTask<String, String, Integer> implements IAsyncResponseJSON {

        /**
         * Probe outcomes passed from doInBackground to onPostExecute: success, no network or a
         * 404/503 status, a thrown exception, and a 401 that triggers hashTemp renewal.
         */
        private static final int CHECKURL_OK = 1;
        private static final int CHECKURL_CONNECT_KO = 2;
        private static final int CHECKURL_REQUEST_KO = 3;
        private static final int CHECKURL_HASHTEMP_KO = 4;


        private URI mSourceUri;
        /**
         * Shadows the outer TAG so probe logs carry this class's name.
         */
        private final String TAG = CheckUrl.class.getCanonicalName();


        public CheckUrl(final URI p_URI) {
            mSourceUri = p_URI;
            Log.v(TAG, "URL TO OPEN = " + mSourceUri);
        }

        /**
         * Waits up to 20 rounds of 500 ms, about 10 s, for the network, then sends one GET and
         * maps its status. Example: 200 gives CHECKURL_OK, 401 gives CHECKURL_HASHTEMP_KO, 404 or
         * 503 gives CHECKURL_CONNECT_KO, and any other status, such as 500, also gives
         * CHECKURL_OK.
         */
        @Override
        protected Integer doInBackground(String... p_Strings) {
            Integer HTTP_Result = CHECKURL_REQUEST_KO;

            INgnNetworkService mNetworkService = NgnEngine.getInstance().getNetworkService();

            Log.d(TAG, "doInBackground : Start http request " );
            int count = 0;

            while ((count < 20) && (!mNetworkService.IsConnected())) {
                try {
                    // Cancellation is checked each round and reported as a connection failure.
                    if (isCancelled()) {
                        return CHECKURL_CONNECT_KO;
                    }
                    Thread.sleep(500);
                    Log.d(TAG, "doInBackground wait network!");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Counted even after an interrupted sleep, so the wait still ends after 20 rounds.
                count += 1;
            }

            // Read again because the loop can also end by running out of rounds rather than by the
            // network coming up.
            boolean IsNetworkConnected = mNetworkService.IsConnected();

            // Network still down after waiting
            if (!IsNetworkConnected) {
                HTTP_Result = CHECKURL_CONNECT_KO;
                Log.d(TAG, "doInBackground no network started !");
            }

            HttpURLConnection urlConnection = null;


            if (IsNetworkConnected) {
                try {
                    // Probes the full address, encoded suffix included, which is the same one
                    // processFinish later loads.
                    URL url = new URL(mSourceUri.toString());

                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoOutput(false);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
                    // The connect and read phases are each bounded at 30 s. This probe is a separate
                    // request from the one the WebView makes afterwards.
                    urlConnection.setConnectTimeout(30000);
                    urlConnection.setReadTimeout(30000);

                    urlConnection.connect();


                    // A timeout or I/O failure while reading the status lands in the catch as
                    // CHECKURL_REQUEST_KO.
                    final int response = urlConnection.getResponseCode();
                    if (response == HttpURLConnection.HTTP_OK) {
                       HTTP_Result = CHECKURL_OK;
                    } else if (response == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        HTTP_Result = CHECKURL_HASHTEMP_KO;
                    } else if (response == HttpURLConnection.HTTP_NOT_FOUND || response ==HttpURLConnection.HTTP_UNAVAILABLE) {
                        HTTP_Result = CHECKURL_CONNECT_KO;
                        Log.d(TAG, "response: " + response);
                    } else {
                        HTTP_Result = CHECKURL_OK;
                        urlConnection.disconnect();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "TaskHttpConnection [" + mSourceUri + "] error"+e.getMessage());
                    HTTP_Result = CHECKURL_REQUEST_KO;  //ERROR IN REQUEST
                } finally {
                    // Releases the connection on success, error status and exception alike.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }

            return HTTP_Result;
        }

        /**
         * Set by loadWebViewContent to the screen before execution; success is reported through
         * it.
         */
        public IAsyncResponse delegate = null;

        /**
         * Runs on the UI thread, so it touches the dialog and WebView directly. Network and
         * request failures hide the spinner and show the error page without starting the timer,
         * while a 401 renews hashTemp and leaves the spinner up.
         */
        @Override
        protected void onPostExecute(Integer result) {
            Log.d(TAG, "onPostExecute result:" + result);
            switch (result) {
                case CHECKURL_OK :
                    Log.d(TAG, "CheckUrl success");
                    delegate.processFinish();
                    break;
                case CHECKURL_CONNECT_KO:
                case CHECKURL_REQUEST_KO:
                    Log.d(TAG, "CheckUrl identification failed");
                    progressDialog.hide();
                    mWebview.loadUrl("file:///android_asset/www/Common/error.html");
                    break;
                case CHECKURL_HASHTEMP_KO:
                    Log.d(TAG, "CheckUrl hashtemp failed");
                    renewHashTemp();
                    break;
                default:
            }
        }

        /**
         * Makes this task the delegate of a new HashTempRenewal, whose callbacks arrive on the
         * IAsyncResponseJSON methods below; exceptions are only logged.
         */
        private void renewHashTemp() {
            try {
                new HashTempRenewal(getApplicationContext()).delegate = this;
            } catch (Exception e) {
                Log.e(TAG, "renewHashTemp failed :" + e.getMessage());
            }
        }

        /**
         * Rebuilds the address with the hashTemp now in configuration and starts a fresh CheckUrl,
         * which also replaces mSourceURI.
         */
        @Override
        public void processFinishSuccessHashTemp(RequestIdentifier p_requestIdentifier) {
            Log.d(TAG, "processFinishSuccessHashTemp");
            loadWebViewContent();
        }

        /**
         * A failed renewal, like the other callbacks here, is ignored, so the non-cancelable
         * spinner stays up until the screen is paused.
         */
        @Override
        public void processFinishErrorHashTemp(RequestIdentifier p_requestIdentifier) {

        }

        @Override
        public void processFinishError(RequestIdentifier p_requestIdentifier) {

        }

        @Override
        public void processFinishSuccess(RequestIdentifier p_requestIdentifier) {

        }

        @Override
        public void processFinishJSON(JSONArray output) {

        }

        @Override
        public void processFinishJSON(JSONArray output, RequestIdentifier requestIdentifier) {

        }

        @Override
        public void processJSONError(String p_error) {

        }
    }

    /**
     * Called by CheckUrl on success. It loads mSourceURI, replaces any running timer and gives the
     * page 25 s to reach full progress before loaderTask shows the error page. The flag is cleared
     * first so a completion left over from an earlier load does not count.
     */
    @Override
    public void processFinish() {
        Log.d(TAG, "checkURL processFinish. Now loading WebView content...");

        isPageLoadedComplete = false;

        mWebview.loadUrl(mSourceURI.toString());
        if (myTimer != null) {
            myTimer.cancel();
        }
        myTimer = new Timer();
        myTimer.schedule(new loaderTask(), 25000);
    }

    @Override
    public boolean hasBack() {
        return false;
    }



}
