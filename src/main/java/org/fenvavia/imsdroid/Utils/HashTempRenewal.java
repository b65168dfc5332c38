/*
 * Fetches a fresh hashTemp value from the provisioning server and stores it in configuration.
 * Constructing an instance immediately posts the stored provisioning login and password to
 * hashtemp.php on the Engine's provisioning domain through the shared Volley queue. The request's
 * response parsing records the HTTP status in mStatusCode, and the success and error listeners
 * branch on it. A 200 body is parsed as XML; each hashTemp element is saved under IVES_HASHTEMP.
 * and reported to delegate with mRequestIdentifier. Failure statuses are only mapped to result
 * codes and logged by handleResponse.
 */
package org.fenvavia.imsdroid.Utils;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import fr.drasatra.engine.Engine;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HashTempRenewal  {

    private RequestIdentifier mRequestIdentifier;
    private static final String TAG = HashTempRenewal.class.getCanonicalName();
    private String requestUrl;
    private String login;
    private String password;

    /**
     * Result codes passed to handleResponse, which only picks a log message for each.
     */
    private final static int PROVISIONING_FAILED = 0;
    private final static int PROVISIONING_OK = 1;
    private final static int PROVISIONING_CONNECT_KO = 2;
    private final static int PROVISIONING_IDENT_KO = 3;
    private final static int PROVISIONING_INCORRECT_PASSWORD = 4;
    private final static int PROVISIONING_INVALID_ACCOUNT = 5;
    private final static int PROVISIONING_NO_ACCOUNT = 6;

    /**
     * Read only when a hashTemp element is parsed, so it may be assigned after construction as
     * long as this happens before the response is delivered. If it is still null, the exception is
     * caught in readFeed after the value has already been saved.
     */
    public IAsyncResponseJSON delegate=null;

    private final INgnConfigurationService mConfigurationService;

    private Context mCtx;
    /**
     * Written by parseNetworkResponse or parseNetworkError before Volley invokes a listener. An
     * error with no HTTP response leaves it at its previous value (0 for the first request), which
     * lands in the default failure case.
     */
    private int mStatusCode = 0;

    public HashTempRenewal(Context p_ctx){
        mCtx = p_ctx;

        mConfigurationService = ((Engine)Engine.getInstance()).getConfigurationService();

        // "hashtemp.php" is appended directly, so getProvisioningDomain must supply the trailing
        // path separator.
        requestUrl = new StringBuilder(Engine.getProvisioningDomain())
                .append("hashtemp.php")
                .toString();

        login = mConfigurationService.getString("PROVISIONING_LOGIN.", "");
        password = mConfigurationService.getString("PROVISIONING_PWD.", "");

        // The request is queued before the constructor returns. The two-argument constructor
        // therefore sets mRequestIdentifier only after queuing; the identifier is read later, when
        // the response is parsed.
        doPostRequest(login, password);
    }

    public HashTempRenewal(Context p_ctx, RequestIdentifier p_requestIdentifier){
        this(p_ctx);
        mRequestIdentifier  = p_requestIdentifier;
    }

    /**
     * Builds a form POST whose body comes from getParams and adds it to the shared queue. An
     * exception while building or queuing is logged, not thrown.
     */
    public void doPostRequest(final String p_login, final String p_password) {
        try {
                VolleySingleton.getInstance(mCtx).getRequestQueue();

                StringRequest stringRequest = new StringRequest(Request.Method.POST, requestUrl,
                        s -> {
                            // Only an exact 200 status triggers parsing; any other success status
                            // drops the body silently.
                            if (mStatusCode == 200) {
                                handleResponse(PROVISIONING_OK);
                                parseDoc(s);
                            }
                        }, e2 -> {
                    try {
                        Log.d(TAG, "onResponseError statusCode: " + mStatusCode);
                        // 401, 403 and 404 get specific codes. Every other status, including 0
                        // when no HTTP response came back, is reported as PROVISIONING_FAILED.
                        switch (mStatusCode) {
                            case 401:
                                handleResponse(PROVISIONING_INCORRECT_PASSWORD);
                                break;

                            case 403:
                                handleResponse(PROVISIONING_INVALID_ACCOUNT);
                                break;

                            case 404:
                                handleResponse(PROVISIONING_NO_ACCOUNT);
                                break;

                            default:
                                handleResponse(PROVISIONING_FAILED);
                                break;
                        }
                    }catch (Exception e3) {
                        Log.e(TAG, "Exception: " + e3.getMessage());
                        handleResponse(PROVISIONING_FAILED);
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> postBody = new HashMap<>();
                        postBody.put("login", p_login);
                        postBody.put("password", p_password);
                        return postBody;
                    }

                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        // Capturing the status here is needed because the success listener
                        // receives only the body text.
                        if (response != null) {
                            mStatusCode = response.statusCode;
                        }
                        return super.parseNetworkResponse(response);
                    }

                    @Override
                    protected VolleyError parseNetworkError(VolleyError volleyError) {
                        if(volleyError.networkResponse != null) {
                            mStatusCode = volleyError.networkResponse.statusCode;
                        }
                        return super.parseNetworkError(volleyError);
                    }

                };
                VolleySingleton.getInstance(mCtx).addToRequestQueue(stringRequest);

        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }

    }

    /**
     * Only logs; PROVISIONING_OK and unknown values produce no message.
     */
    private void handleResponse(Integer result) {
        switch(result){
            case PROVISIONING_OK:
                break;

            case PROVISIONING_CONNECT_KO:
                Log.w(TAG, "Get new hashTemp network failed");
                break;

            case PROVISIONING_FAILED:
            case PROVISIONING_IDENT_KO:
                Log.w(TAG, "Get new hashTemp identification failed");
                break;

            case PROVISIONING_INCORRECT_PASSWORD:
                Log.w(TAG, "Get new hashTemp identification failed : INCORRECT PASSWORD");
                break;

            case PROVISIONING_INVALID_ACCOUNT:
                Log.w(TAG, "Get new hashTemp identification failed : INVALID ACCOUNT");
                break;

            case PROVISIONING_NO_ACCOUNT:
                Log.w(TAG, "Get new hashTemp identification failed : NO ACCOUNT FOUND");
                break;

            default:
                break;
        }
    }

    /**
     * nextTag moves the parser onto the root start tag so readFeed iterates its children. The
     * method returns false only when setup or that first tag fails, since readFeed handles its own
     * errors.
     */
    private Boolean parseDoc (String p_string) {
        try {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(p_string));
            parser.nextTag();
            readFeed(parser);
            return true;
        }
        catch(Exception e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }
        return false;
    }

    private void readFeed(XmlPullParser parser) {
        try {
            // The loop ends at the first END_TAG at this level, the root's closing tag, because
            // skip and readHashTemp each leave the parser on their child's end tag. For example,
            // in <r><x/><hashTemp>abc</hashTemp></r>, x is skipped, abc is stored, and the loop
            // stops on </r>.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String tagName = parser.getName();
                if (tagName.equals("hashTemp"))
                {
                    String newHashTemp = readHashTemp(parser);
                    Log.d(TAG,"new hashTemp found");
                    // Each hashTemp child overwrites the stored value and fires its own callback,
                    // so the last one in the document is the value kept.
                    mConfigurationService.putString("IVES_HASHTEMP.", newHashTemp,true);

                    delegate.processFinishSuccessHashTemp(mRequestIdentifier);
                } else {
                    skip(parser);
                }
            }
        }catch (Exception e){
            Log.e(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Consumes one whole element by counting nesting depth. On <a><b/></a> it starts on <a> at
     * depth 1: <b> makes 2, </b> makes 1, and </a> makes 0, leaving the parser on </a>.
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
     * An empty <hashTemp/> returns "" because next gives END_TAG at once. A nested element inside
     * makes the second require throw, which readFeed catches, ending the loop.
     */
    private String readHashTemp(XmlPullParser parser) throws IOException, XmlPullParserException {
        String hashTemp = "";
        parser.require(XmlPullParser.START_TAG, null, "hashTemp");
        if (parser.next() == XmlPullParser.TEXT) {
            hashTemp = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, "hashTemp");
        return hashTemp;
    }
}
