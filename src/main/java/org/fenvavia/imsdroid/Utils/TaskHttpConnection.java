/*
 * Runs one GET in the background and turns its outcome into an integer code for the UI thread.
 * doInBackground waits for the engine's network service, sends the request, and leaves its result
 * in two fields: the parsed array on success, the error body otherwise. onPostExecute runs after
 * it, reads those fields and picks the delegate calls from the returned code, so the fields are
 * written only on the worker thread and read only afterwards on the UI thread.
 */
package org.fenvavia.imsdroid.Utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.INgnNetworkService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * HTTP GET of a JSON page in the background. The results reach delegate on the UI thread:
 * 200 gives processFinishJSON (the body as an array; a single object is wrapped in one, a body
 * that is not JSON gives null) then processFinishSuccess; 401 gives processFinishErrorHashTemp;
 * any other status gives processJSONError with the body, when there is one, then
 * processFinishError; no network or a failed request gives processFinishError. A cancelled task
 * reports nothing.
 */
public class TaskHttpConnection extends AsyncTask<String, String, Integer> {

    private static final String TAG = TaskHttpConnection.class.getCanonicalName();
    /**
     * Codes known only to this class: they carry the outcome from doInBackground's return value to
     * onPostExecute's switch.
     */
    private static final int HTTP_CONNECTION_OK = 1;
    private static final int HTTP_CONNECTION_CONNECT_KO = 2;
    private static final int HTTP_CONNECTION_REQUEST_KO = 3;
    private static final int HTTP_CONNECTION_HASHTEMP_KO = 4;
    private final URI mSourceUri;
    private final RequestIdentifier mRequestIdentifier;
    /**
     * Stays null when the 200 body is empty, not JSON, or a JSON value other than an object or
     * array, such as a bare string or number.
     */
    private JSONArray mJSONArray = null;
    private String mErrorBody = null;
    /**
     * Must be set before the task finishes, since onPostExecute calls it directly.
     */
    public IAsyncResponseJSON delegate = null;

    public TaskHttpConnection(URI p_URI, RequestIdentifier p_requestIdentifier) {
        mSourceUri = p_URI;
        mRequestIdentifier = p_requestIdentifier;
    }

    /**
     * The context is not needed: the network state comes from the engine.
     */
    public TaskHttpConnection(Context p_context, URI p_URI, RequestIdentifier p_requestIdentifier) {
        this(p_URI, p_requestIdentifier);
    }

    @Override
    protected Integer doInBackground(String... params) {
        INgnNetworkService networkService = NgnEngine.getInstance().getNetworkService();
        Log.d(TAG, "doInBackground : Start http request " + mRequestIdentifier.getRequestType());
        // wait up to 20 * 500 ms for the network to come up
        for (int nb = 0; nb < 20 && !networkService.IsConnected(); nb++) {
            // Each half-second step checks for cancellation first; a cancelled task's
            // onPostExecute is not run by AsyncTask, so that early return reaches no delegate. An
            // interrupt is only logged, and the wait goes on.
            try {
                if (this.isCancelled()) {
                    return HTTP_CONNECTION_CONNECT_KO;
                }
                Thread.sleep(500);
                Log.d(TAG, "doInBackground wait network!");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Checked once more after the wait, so a network that came up on the last step still
        // counts.
        if (!networkService.IsConnected()) {
            Log.d(TAG, "doInBackground no network started !");
            return HTTP_CONNECTION_CONNECT_KO;
        }

        // Starts as a request failure, so every exception path below ends as one without setting
        // it again.
        Integer status = HTTP_CONNECTION_REQUEST_KO;
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) (new URL(mSourceUri.toString()).openConnection());
            con.setDoOutput(false);
            con.setRequestMethod("GET");
            con.setRequestProperty("Accept-Charset", "UTF-8");
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
            con.connect();

            final int status_code = con.getResponseCode();
            Log.d(TAG, "response: " + status_code);
            if (status_code == HttpURLConnection.HTTP_OK) {
                String body = readBody(con.getInputStream());
                try {
                    // Only the first JSON value is read. For example, a body {"id":1} becomes
                    // [{"id":1}], and an empty body throws and is caught below.
                    Object json = new JSONTokener(body).nextValue();
                    if (json instanceof JSONArray) {
                        mJSONArray = (JSONArray) json;
                    } else if (json instanceof JSONObject) {
                        mJSONArray = new JSONArray().put(json);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "body is not JSON: " + e.getMessage());
                }
                // Still a success when parsing failed, so the delegate can get a null array with
                // processFinishSuccess.
                status = HTTP_CONNECTION_OK;
            } else if (status_code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                status = HTTP_CONNECTION_HASHTEMP_KO;
            } else {
                // getErrorStream can give null; readBody then returns "", and onPostExecute skips
                // processJSONError.
                mErrorBody = readBody(con.getErrorStream());
                status = HTTP_CONNECTION_REQUEST_KO;
            }
        } catch (Exception ex) {
            // Covers bad URLs, the 30-second connect and read timeouts and any failure while
            // reading the body.
            Log.e(TAG, "TaskHttpConnection [" + mSourceUri.getHost() + "] error" + ex.getMessage());
            status = HTTP_CONNECTION_REQUEST_KO;
        } finally {
            // In finally so the connection is released on every path, including after an
            // exception.
            if (con != null) {
                con.disconnect();
            }
        }
        return status;
    }

    @Override
    protected void onPostExecute(Integer result) {
        Log.d(TAG, "onPostExecute result:" + result);
        switch (result) {
            case HTTP_CONNECTION_OK:
                delegate.processFinishJSON(mJSONArray, mRequestIdentifier);
                delegate.processFinishSuccess(mRequestIdentifier);
                break;
            case HTTP_CONNECTION_HASHTEMP_KO:
                delegate.processFinishErrorHashTemp(mRequestIdentifier);
                break;
            case HTTP_CONNECTION_REQUEST_KO:
                if (mErrorBody != null && mErrorBody.length() > 0) {
                    delegate.processJSONError(mErrorBody);
                }
                delegate.processFinishError(mRequestIdentifier);
                break;
            case HTTP_CONNECTION_CONNECT_KO:
            default:
                delegate.processFinishError(mRequestIdentifier);
                break;
        }
    }

    /**
     * The whole stream as UTF-8 text; "" when there is no stream.
     */
    private static String readBody(InputStream p_inputStream) throws IOException {
        if (p_inputStream == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 only at the end of the stream, so a body of any length is copied in
        // 4096-byte pieces.
        for (int n = p_inputStream.read(buffer); n != -1; n = p_inputStream.read(buffer)) {
            out.write(buffer, 0, n);
        }
        p_inputStream.close();
        // Decoded only once all the bytes are in, so a multi-byte UTF-8 character split across two
        // reads stays whole.
        return out.toString("UTF-8");
    }
}
