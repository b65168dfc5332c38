/*
 * Background task that fetches a temporary hash from the provisioning server and stores it in
 * configuration under IVES_HASHTEMP. doInBackground waits up to about ten seconds for the network,
 * sends a GET with HTTP digest credentials through OkHttp, maps the status code to a local result
 * constant and, on 200, pull-parses the XML body. onPostExecute runs on the UI thread and calls
 * delegate.processFinishSuccessHashTemp with the request identifier only on success, so delegate
 * has to be assigned before the task runs. Other outcomes are only logged.
 */
package org.fenvavia.imsdroid.Utils;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import fr.drasatra.engine.Engine;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnNetworkService;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RenewHashTemp extends AsyncTask<String, String, Integer> {

    private final static String TAG = RenewHashTemp.class.getCanonicalName();
    
    /**
     * Local result codes passed from doInBackground to onPostExecute; they are not HTTP status
     * codes.
     */
    private static final int PROVISIONNING_FAILED = 0;
    private static final int PROVISIONNING_OK = 1;
    private static final int PROVISIONNING_CONNECT_KO = 2;
    private static final int PROVISIONNING_IDENT_KO = 3;
    private static final int PROVISIONNING_INCORRECT_PASSWORD = 4;
    private static final int PROVISIONNING_INVALID_ACCOUNT = 5;
    private static final int PROVISIONNING_NO_ACCOUNT = 6;

    private URL mSourceUrl = null;
    private String mStringUrl = null;
    private INgnConfigurationService mConfigurationService = null;
    /**
     * Digest credentials, loaded from configuration by the two hashtemp.php constructors and left
     * null by the login and password constructor.
     */
    private String mLogin = null;
    private String mPassword = null;
    public IAsyncResponseJSON delegate = null;
    private RequestIdentifier mRequestIdentifier;

    /**
     * Targets hashtemp.php with the stored credentials and leaves mRequestIdentifier null, which
     * is then what the success callback receives. A malformed URL is only logged, leaving
     * mSourceUrl null.
     */
    public RenewHashTemp() {
        try {
            mConfigurationService = Engine.getInstance().getConfigurationService();
            mLogin = mConfigurationService.getString("PROVISIONING_LOGIN.", "");
            mPassword = mConfigurationService.getString("PROVISIONING_PWD.", "");
            mStringUrl = Engine.getProvisioningDomain()+"hashtemp.php";
            mSourceUrl = new URL(mStringUrl);
        } catch (MalformedURLException e) {
            Log.e(TAG, "RenewHashTemp failed: " + e.getMessage());
        }
    }

    /**
     * Targets ident.php, putting the login and password in the query after htmlEncode and URL
     * encoding, while the quoted MAC address goes in without URL encoding. Only
     * MalformedURLException is logged before rethrow; other exceptions propagate directly.
     */
    public RenewHashTemp(String p_login, String p_password, RequestIdentifier p_requestIdentifier) throws Exception {
        String macAdress = "\""+Engine.getInstance().getNetworkService().getMacAdress()+"\"";
        mRequestIdentifier = p_requestIdentifier;
        try {
            String login = htmlEncode(p_login);
            String password = htmlEncode(p_password);
            mConfigurationService = Engine.getInstance().getConfigurationService();

            String params = String.format("ident.php?type=android&login=%s&password=%s&mac=%s", URLEncoder.encode(login, "UTF-8"), URLEncoder.encode(password, "UTF-8"), macAdress);
            Log.v(TAG, "Get new hashTemp request: " + Engine.getProvisioningDomain() + "ident.php?type=android&login=" + login + "&password=***" + "&mac=" + macAdress);
            mStringUrl = Engine.getProvisioningDomain()+params;
            // [^&]* stops at the next &, so only the password value is masked.
            Log.v(TAG, "Get new hashTemp requested with: " + mStringUrl.replaceAll("password=[^&]*", "password=***"));
            mSourceUrl = new URL(mStringUrl);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Get new hashTemp creation failed " + e.getMessage());
            throw e;
        }
    }

    /**
     * Same target and credentials as the no-argument constructor, but keeps the identifier for the
     * success callback.
     */
    public RenewHashTemp(RequestIdentifier p_requestIdentifier) {
        mRequestIdentifier = p_requestIdentifier;
        try {
            mConfigurationService = Engine.getInstance().getConfigurationService();
            mLogin = mConfigurationService.getString("PROVISIONING_LOGIN.", "");
            mPassword = mConfigurationService.getString("PROVISIONING_PWD.", "");
            mStringUrl = Engine.getProvisioningDomain()+"hashtemp.php";
            mSourceUrl = new URL(mStringUrl);
        } catch (MalformedURLException e) {
            Log.e(TAG, "RenewHashTemp failed: " + e.getMessage());
        }
    }

    /**
     * Starts as PROVISIONNING_IDENT_KO, so a status other than 200, 401, 403 or 404, a 200 whose
     * body fails to parse, or any exception ends as IDENT_KO.
     */
    @Override
    protected Integer doInBackground(String... params) {
        INgnNetworkService mNetworkService = NgnEngine.getInstance().getNetworkService();
        int result = PROVISIONNING_IDENT_KO;

        Log.d(TAG, "doInBackground : Start http request ");
        int count = 0;
        // Same 20 tries of 500 ms as ProvisioningSync, but a cancelled task returns CONNECT_KO at
        // once, checked before each sleep.
        while (count < 20 && !mNetworkService.IsConnected()) {
            try {
                if (isCancelled()) {
                    return PROVISIONNING_CONNECT_KO;
                }
                Thread.sleep(500);
                Log.d(TAG, "doInBackground wait network!");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            count++;
        }
        if (!mNetworkService.IsConnected()) {
            Log.d(TAG, "doInBackground no network started !");
            result = PROVISIONNING_CONNECT_KO;
        }
        else {
            Log.d(TAG, "doInBackground launch connection");
            try {
                // The decorator stores digest challenges in authCache and the interceptor reuses
                // them. Both are created per call, so nothing is shared between tasks. Connect and
                // read time out after 30 seconds each.
                final DigestAuthenticator authenticator = new DigestAuthenticator(new Credentials(mLogin, mPassword));
                final ConcurrentHashMap<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
                final OkHttpClient client = new OkHttpClient.Builder().authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
                        .addInterceptor(new AuthenticationCacheInterceptor(authCache))
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();

                final Request request = new Request.Builder().url(mSourceUrl).get().build();
                final Response response = client.newCall(request).execute();
                int serverResponseCode = response.code();
                Log.d(TAG,"ResponseCode: " + response.code() );

                // Check the connection status
                switch (serverResponseCode) {
                    case 200:
                        // parseDoc closes the body stream itself, whether parsing succeeds or not.
                        if (parseDoc(response.body().byteStream()))
                            result = PROVISIONNING_OK;
                        break;
                    case 401:
                        result = PROVISIONNING_INCORRECT_PASSWORD;
                        break;
                    case 403:
                        result = PROVISIONNING_INVALID_ACCOUNT;
                        break;
                    case 404:
                        result = PROVISIONNING_NO_ACCOUNT;
                        break;
                }
                response.close();
            } catch (Exception e) {
                Log.e(TAG, "Exception get Get new hashTemp failed ", e);
            }
        }
        return result;
    }

    // This is in the UI thread, so we can mess with the UI
    @Override
    protected void onPostExecute(Integer result) {

        Log.d(TAG, "onPostExecute result:" + result);

        // Only PROVISIONNING_OK reaches the delegate; callers get no callback for any failure
        // code.
        switch (result) {
            case PROVISIONNING_OK :
                Log.d(TAG, "Get new hashTemp success");
                delegate.processFinishSuccessHashTemp(mRequestIdentifier);
                break;
            case PROVISIONNING_INCORRECT_PASSWORD:
                Log.w(TAG, "Get new hashTemp identification failed : INCORRECT PASSWORD");
                break;
            case PROVISIONNING_INVALID_ACCOUNT :
                Log.w(TAG, "Get new hashTemp identification failed : INVALID ACCOUNT");
                break;
            case PROVISIONNING_NO_ACCOUNT :
                Log.w(TAG, "Get new hashTemp identification failed : NO ACCOUNT FOUND");
                break;
            case PROVISIONNING_CONNECT_KO :
                Log.w(TAG, "Get new hashTemp network failed");
                break;
            case PROVISIONNING_FAILED:
            case PROVISIONNING_IDENT_KO:
                Log.w(TAG, "Get new hashTemp identification failed");
                break;
        }
    }

    /**
     * Returns true when readFeed finishes without exception, even if no hashTemp element was
     * present, and closes the stream in every case. nextTag moves to the root start tag so
     * readFeed walks its children.
     */
    private Boolean parseDoc(InputStream p_inputStream) {
        Boolean result = false;

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(p_inputStream, null);
            parser.nextTag();
            readFeed(parser);
            result = true;

        } catch (Exception ex) {
            Log.e(TAG, "Error: " + ex.getMessage());
            } finally {
                try {
                p_inputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "Error: " + e.getMessage());
                }
            }
        return result;
    }

    private void readFeed(XmlPullParser p_parser) {
        try {
            // Loops over the root's direct children until the root's end tag. A hashTemp child is
            // read and stored, and every other element is skipped with its subtree. If several
            // hashTemp elements appear, each store overwrites the last, so the final one remains.
            while (p_parser.next() != XmlPullParser.END_TAG) {
                if (p_parser.getEventType() != XmlPullParser.START_TAG)
                    continue;
                if (p_parser.getName().equals("hashTemp")) {
                    String hashTemp = readHashTemp(p_parser);
                    Log.d(TAG, "new hashTemp received");
                    mConfigurationService.putString("IVES_HASHTEMP.", hashTemp, true);
                }
                else
                    skip(p_parser);
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "Error: " + ex.getMessage());
            // Rethrowing makes parseDoc report failure instead of success.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Consumes the current element and everything nested by counting depth. For <a><b/></a>,
     * starting on a at depth 1, b's start gives 2, b's end gives 1 and a's end gives 0, where the
     * loop stops.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Returns the element text, or an empty string for <hashTemp/>. require throws when the
     * element holds a nested child instead of text, which makes readFeed fail.
     */
    private String readHashTemp(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        parser.require(XmlPullParser.START_TAG, null, "hashTemp");
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, "hashTemp");
        return result;
    }

    /**
     * Same entity escaping as ProvisioningSync.htmlEncode; a null argument throws
     * NullPointerException.
     */
    public static String htmlEncode(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch(c) {
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&#39;");
                    break;
                case '&':
                    out.append("&amp;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                default:
                    out.append(c);
                    break;
            }
        }
        return out.toString();
    }

}
