/*
 * Fetches account provisioning from a server and applies the returned XML to the configuration and
 * SIP services. One constructor sends a GET carrying the ext-cmd hash and options; the other sends
 * a POST with login, password and FCM token. Volley's parse hooks store the HTTP status in
 * mStatusCode before the listeners read it. A 200 body goes through parseDoc, UpdateConfig and
 * SaveConfig; other statuses become registration broadcasts. SIP registration needs both a
 * finished provisioning and a connected network: UpdateConfig and onChanged each check the other's
 * state, so register runs once both hold, whichever comes last.
 */
package org.fenvavia.imsdroid.Utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import fr.drasatra.djanah.MyEventBusIndex;
import fr.drasatra.djanah.djanah;
import fr.drasatra.engine.Engine;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.fenvavia.imsdroid.Utils.EventBusEvents.CompetenceEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.PrepaidEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.StatusEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.VideoMailEvent;
import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnExtCmdService;
import org.fenvavia.ngn.services.INgnNetworkService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.services.impl.NgnNetworkService;
import org.fenvavia.ngn.services.impl.NgnSipService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.ngn.utils.PreferencesUtils;
import org.fenvavia.tinyWRAP.MediaSessionMgr;
import org.fenvavia.tinyWRAP.tmedia_monitor_mode_t;
import org.fenvavia.tinyWRAP.tmedia_srtp_mode_t;
import org.fenvavia.tinyWRAP.tmedia_srtp_type_t;
import org.fenvavia.utils.NgnObserver;
import org.greenrobot.eventbus.EventBus;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Requests the account provisioning and applies the received configuration.
 */

public class Provisioning implements NgnObserver {
    private static final String TAG = Provisioning.class.getCanonicalName();

    /**
     * Internal result codes passed to handleResponse; the error listeners turn HTTP 401, 403 and
     * 404 into INCORRECT_PASSWORD, INVALID_ACCOUNT and NO_ACCOUNT, and any other status into
     * FAILED.
     */
    private static final int PROVISIONING_FAILED = 0;
    private static final int PROVISIONING_OK = 1;
    private static final int PROVISIONING_CONNECT_KO = 2;
    private static final int PROVISIONING_IDENT_KO = 3;
    private static final int PROVISIONING_INCORRECT_PASSWORD = 4;
    private static final int PROVISIONING_INVALID_ACCOUNT = 5;
    private static final int PROVISIONING_NO_ACCOUNT=6;

    /**
     * Used both to reach the Volley queue and as the context for SIP register calls.
     */
    private  Context mCtx = null;

    private final INgnConfigurationService mConfigurationService;
    private final INgnSipService mSipService;
    private final INgnExtCmdService mExtCmdService;
    private INgnNetworkService mNetworkService;
    /**
     * Last HTTP status seen, written in parseNetworkResponse or parseNetworkError before either
     * listener runs. An error with no network response leaves it at its initial 0, which the error
     * switch sends to the default FAILED branch.
     */
    private int    mStatusCode = 0;

    private String requestUrl;
    private String login;
    private String password;
    private String macAddress;
    /**
     * Boxed flags that UpdateConfig and onChanged unbox; each constructor sets them to false
     * before registering as observer, so they are never null once callbacks can arrive.
     */
    private Boolean isProvisioningDone;
    private Boolean isNgnNetworkServiceConnected;
    /**
     * Read from the configuration only by the credential constructor and sent as the token form
     * parameter; stays null if the configuration service is null.
     */
    private String tokenFCM;

    public static final String REGISTRATION_CANCELLED_BY_USER= "registration_cancelled_by_user";
    public static final String ACTION_PROVISIONING_SUCCESS= "action-provisioning-success";

    EventBus eventBus = EventBus.builder().addIndex(new MyEventBusIndex()).build();

    /**
     * Hash-based launch: builds a GET URL and sends it immediately; no login or password is
     * involved. Throws if URL encoding fails.
     */
    public Provisioning(Context p_ctx) throws Exception {
        mCtx = p_ctx;
        mConfigurationService = Engine.getInstance().getConfigurationService();
        mSipService = Engine.getInstance().getSipService();
        mExtCmdService = Engine.getInstance().getExtCmdService();

        mNetworkService = Engine.getInstance().getNetworkService();
        macAddress = Engine.getInstance().getNetworkService().getMacAdress();
        // Values are HTML-escaped first, then URL-encoded, e.g. hash a&b becomes a&amp;b and then
        // a%26amp%3Bb.
        String HashVal = URLEncoder.encode(htmlEncode(mExtCmdService.getExtCmdOutCallHash()), "UTF-8");
        String numEncode;
        // An empty value yields an empty segment, so the parameter is left out of the URL
        // entirely.
        if (!mExtCmdService.getExtCmdOutCallNum().equals("") ) {
            numEncode = "&num=" + URLEncoder.encode(htmlEncode(mExtCmdService.getExtCmdOutCallNum()), "UTF-8");
        } else {
            numEncode = "";
        }
        String confEncode;
        if (!mExtCmdService.getExtCmdOutCallConf().equals("") ) {
            confEncode = "&conf=" + URLEncoder.encode(htmlEncode(mExtCmdService.getExtCmdOutCallConf()), "UTF-8");
        } else {
            confEncode = "";
        }
        String mediaTypeEncode;
        // The media type comes from toString() of the ext-cmd value and is only HTML-escaped
        // before being appended.
        if (!mExtCmdService.getExtCmdCallMediaType().toString().equals("")) {
            mediaTypeEncode = "&mediaType=" + htmlEncode(mExtCmdService.getExtCmdCallMediaType().toString());
        } else {
            mediaTypeEncode = "";
        }

        // Resulting layout: domain + identsecure.php?type=android&mac=M&hash=H, then &conf, &num
        // and &mediaType in that order, each only when non-empty. The MAC is inserted as returned,
        // without encoding.
        StringBuilder requestURL= new StringBuilder(Engine.getProvisioningDomain() + "identsecure.php?type=android&mac=" + macAddress + "&hash=" + HashVal);
        if (confEncode != null && !confEncode.equals("")) {
            requestURL.append(confEncode);
        }
        if (numEncode != null && !numEncode.equals("")) {
            requestURL.append(numEncode);
        }

        if (mediaTypeEncode != null && !mediaTypeEncode.equals("")) {
            requestURL.append(mediaTypeEncode);
        }
        Log.v(TAG, "Provisioning requested with:" + requestURL);
        requestUrl = requestURL.toString();
        // Flags must be non-null before registerObserver, since onChanged unboxes
        // isProvisioningDone.
        isProvisioningDone = false;
        isNgnNetworkServiceConnected = false;

        ((NgnNetworkService) mNetworkService).registerObserver(this);
        // Only enqueues the request; the constructor returns before any response is handled.
        doGetRequest();

    }

    /**
     * Credential launch: login and password are HTML-escaped and sent in the POST body, not in the
     * URL.
     */
    public Provisioning(Context p_ctx, String p_login, String p_password)  {
        mCtx = p_ctx;
        mConfigurationService = Engine.getInstance().getConfigurationService();
        mSipService = Engine.getInstance().getSipService();
        mExtCmdService = Engine.getInstance().getExtCmdService();
        mNetworkService = Engine.getInstance().getNetworkService();
        // The MAC is wrapped in literal double quotes, so a MAC aa:bb appears in the URL as
        // mac="aa:bb".
        macAddress = "\"" + Engine.getInstance().getNetworkService().getMacAdress() + "\"";
        login = htmlEncode(p_login);
        password = htmlEncode(p_password);
        requestUrl = new StringBuilder(Engine.getProvisioningDomain() + "identsecure.php?type=android&mac=" + macAddress).toString();
        isProvisioningDone = false;
        isNgnNetworkServiceConnected = false;

        ((NgnNetworkService) mNetworkService).registerObserver(this);
        if(mConfigurationService!=null){
            // Token defaults to an empty string when the key has never been stored.
            tokenFCM = mConfigurationService.getString("IVES_FCM_TOKEN", "");
        }
        doPostRequest(login, password, macAddress, tokenFCM);
    }

    /**
     * Builds a POST whose form body comes from getParams and whose status is captured by the parse
     * overrides. An exception while building or enqueuing is only logged, so no registration
     * broadcast is sent in that case.
     */
    public void doPostRequest(final String p_login, final String p_password, String p_mac, final String p_token) {

        try {
            VolleySingleton.getInstance(mCtx).getRequestQueue();
            Log.d(TAG, "Provisioning launched on: " + requestUrl);

            StringRequest postRequest = new StringRequest(Request.Method.POST, requestUrl,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {
                            // response
                            if(mStatusCode == 200){
                                // PROVISIONING_OK matches no case in handleResponse, so nothing is
                                // broadcast for it; only a parse failure that follows sends
                                // REGISTRATION_IDENT_NOK.
                                handleResponse(PROVISIONING_OK);
                                if(!parseDoc(response)){
                                    handleResponse(PROVISIONING_FAILED);
                                }
                            }

                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            try {
                                Log.d(TAG, "onResponseError statusCode: " + mStatusCode);
                                // mStatusCode was set by parseNetworkError just before this
                                // listener, so it reflects the failing response when one was
                                // received.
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
                            } catch (Exception ex) {
                                Log.e(TAG, "Exception: " + ex.getMessage());
                                handleResponse(PROVISIONING_FAILED);
                            }
                        }
                    }
            ){
                @Override
                protected Map<String, String> getParams()
                {
                    // Parameters are the already HTML-escaped login and password plus the fixed
                    // platform value and the FCM token.
                    Map<String, String>  params = new HashMap<String, String>();
                    params.put("login", p_login);
                    params.put("password", p_password);
                    Log.d(Provisioning.TAG, "Sending FCM token: " + p_token);
                    params.put("platform", "android");
                    params.put("token", p_token );
                    return params;
                }
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    if(response != null) {
                        // Recorded before super parses the body, so onResponse sees the status of
                        // this same response.
                        mStatusCode = response.statusCode;
                    }
                    return super.parseNetworkResponse(response);
                }
                @Override
                protected VolleyError parseNetworkError(VolleyError volleyError) {
                    if (volleyError.networkResponse != null) {
                        // A network error without a response, such as a timeout, leaves the status
                        // unchanged.
                        mStatusCode = volleyError.networkResponse.statusCode;
                    }
                    return super.parseNetworkError(volleyError);
                }
            };

            // Adding request to request queue
            VolleySingleton.getInstance(mCtx).addToRequestQueue(postRequest);
        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex.getMessage());
        }
    }

    /**
     * Same flow as doPostRequest without a body; every parameter is already in requestUrl.
     */
    public void doGetRequest() {

        try {
            VolleySingleton.getInstance(mCtx).getRequestQueue();

            StringRequest postRequest = new StringRequest(Request.Method.GET, requestUrl,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, "onResponse: " + response);
                            Log.d(TAG, "onResponse statusCode: "+mStatusCode);

                            // Same rule as the POST path: only 200 leads to parsing, and a parse
                            // failure is reported as FAILED.
                            if(mStatusCode == 200){
                                handleResponse(PROVISIONING_OK);
                                if(!parseDoc(response)){
                                    handleResponse(PROVISIONING_FAILED);
                                }
                            }

                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d(TAG, "onResponseError statusCode: "+mStatusCode);

                            // Identical mapping to the POST error listener, without the
                            // surrounding try.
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
                        }
                    }
            ){

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    if(response != null) {
                        mStatusCode = response.statusCode;
                    }
                    return super.parseNetworkResponse(response);
                }

                @Override
                protected VolleyError parseNetworkError(VolleyError volleyError) {
                    if (volleyError.networkResponse != null) {
                        mStatusCode = volleyError.networkResponse.statusCode;
                    }
                    return super.parseNetworkError(volleyError);
                }
            };

            // Adding request to request queue
            VolleySingleton.getInstance(mCtx).addToRequestQueue(postRequest);
        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex.getMessage());
        }
    }

    /**
     * Each failure code broadcasts ACTION_REGISTRATION_CHANGED carrying NgnRegistrationEventArgs
     * with a specific event type, SIP code 503 and an empty phrase; codes with no case, such as
     * PROVISIONING_OK, send nothing. The Integer argument is unboxed by the switch.
     */
    private void handleResponse(Integer result) {

        Intent intent = new Intent("org.fenvavia.ngn.events.ACTION_REGISTRATION_CHANGED");

        switch (result) {
            // IDENT_KO and FAILED share the REGISTRATION_IDENT_NOK event.
            case PROVISIONING_IDENT_KO:
            case PROVISIONING_FAILED:
                Log.w(TAG, "Provisioning identification failed");
                intent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED,
                        new NgnRegistrationEventArgs(0L, NgnRegistrationEventTypes.REGISTRATION_IDENT_NOK,
                                (short) 503, ""));
                NgnApplication.getContext().sendBroadcast(intent);
                break;
            case PROVISIONING_INCORRECT_PASSWORD:
                Log.w(TAG, "Provisioning identification failed : INCORRECT PASSWORD");
                intent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED,
                        new NgnRegistrationEventArgs(0L, NgnRegistrationEventTypes.REGISTRATION_NOK_INCORRECT_PASSWORD,
                                (short) 503, ""));
                NgnApplication.getContext().sendBroadcast(intent);
                break;
            case PROVISIONING_INVALID_ACCOUNT:
                Log.w(TAG, "Provisioning identification failed : INVALID ACCOUNT");
                intent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED,
                        new NgnRegistrationEventArgs(0L, NgnRegistrationEventTypes.REGISTRATION_NOK_INVALID_ACCOUNT,
                                (short) 503, ""));
                NgnApplication.getContext().sendBroadcast(intent);
                break;
            case PROVISIONING_NO_ACCOUNT:
                Log.w(TAG, "Provisioning identification failed : NO ACCOUNT FOUND");
                intent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED,
                        new NgnRegistrationEventArgs(0L, NgnRegistrationEventTypes.REGISTRATION_NOK_NO_ACCOUNT,
                                (short) 503, ""));
                NgnApplication.getContext().sendBroadcast(intent);
                break;
            // Connection failures map to the generic REGISTRATION_NOK type rather than an
            // identification type.
            case PROVISIONING_CONNECT_KO:
                Log.w(TAG, "Provisioning network failed");
                intent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED,
                        new NgnRegistrationEventArgs(0L, NgnRegistrationEventTypes.REGISTRATION_NOK,
                                (short) 503, ""));
                NgnApplication.getContext().sendBroadcast(intent);
                break;
        }
    }

    /**
     * Returns false and leaves the configuration untouched when parsing or building the
     * ProXMLHandler throws. UpdateConfig runs outside the try, so exceptions raised there
     * propagate to the calling listener instead of producing false.
     */
    private boolean parseDoc(String p_string){
        ProXMLHandler xml = null;
        boolean docBuilt = false;
        try {
            DocumentBuilder dBuilder =
                    DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = dBuilder.parse(new InputSource(new StringReader(p_string)));
            xml = new ProXMLHandler(doc);
            docBuilt = true;
        } catch (Exception e) {
            Log.e(TAG, "ParseDoc  failed " , e);
        }

        if(docBuilt){
            UpdateConfig(xml);
        }
        return docBuilt;
    }

    /**
     * Maps 0, 1 and 2 to none, local dump and send modes. Any other value returns false without
     * touching the stack, and a stack refusal also yields false.
     */
    private boolean SetMonitorMode(final int p_mode){
        tmedia_monitor_mode_t mediaMode = tmedia_monitor_mode_t.tmedia_monitor_mode_none;
        boolean found = true;
        switch(p_mode){
            case 0:
                Log.d(TAG, "[CONFIG] No monitoring required");
                mediaMode = tmedia_monitor_mode_t.tmedia_monitor_mode_none;
                break;
            case 1:
                Log.d(TAG, "[CONFIG] Local monitoring with local dump required");
                mediaMode = tmedia_monitor_mode_t.tmedia_monitor_mode_local_dump;
                break;
            case 2:
                Log.d(TAG, "[CONFIG] Network monitoring required");
                mediaMode = tmedia_monitor_mode_t.tmedia_monitor_mode_send;
                break;
            default:
                Log.d(TAG, "[CONFIG] Monitoring mode unknown. Don't configure the stack with mode: " + p_mode);
                found = false;
                break;
        }
        if(found){
            if (MediaSessionMgr.defaultsSetMonitorMode(mediaMode)){
                Log.d(TAG, "[CONFIG] Monitoring mode successfully configured in stack");
            } else{
                Log.w(TAG, "[CONFIG] Failed to configure stack with monitor mode: " + p_mode);
                found = false;
            }
        }
        return found;
    }


    /**
     * Writes each field present in the XML and leaves absent ones at their stored value, except
     * SU_MODE, the two SRTP keys, USE_HW_H264 and IVES_REST_API, which are written on every run
     * with fallbacks when absent. Changes are committed by SaveConfig before the registration
     * decision at the end.
     */
    private void UpdateConfig(ProXMLHandler xml){


        boolean suMode = false;
        if(xml.getSu() != null){
            // Only the exact string 1 enables SU mode; any other value, or no value, stores false.
            suMode = xml.getSu().equals("1");
        }
        mConfigurationService.putBoolean("SU_MODE.", suMode);

        if(xml.getDisplayName() != null){
            mConfigurationService.putString("IDENTITY_DISPLAY_NAME.", xml.getDisplayName());
        }
        if(xml.getImpi() != null){
            mConfigurationService.putString("IDENTITY_IMPI.", xml.getImpi());
        }
        if(xml.getImpu() != null){
            mConfigurationService.putString("IDENTITY_IMPU.", xml.getImpu());
        }

        //password
        if(xml.getPassword() != null){
            mConfigurationService.putString("IDENTITY_PASSWORD.", xml.getPassword());
        }

        if(xml.getDomaine() != null){
            mConfigurationService.putString("NETWORK_REALM.", xml.getDomaine());
        }
        if(xml.getProxy() != null){
            mConfigurationService.putString("NETWORK_PCSCF_HOST.", xml.getProxy());
        }
        if(xml.getPort() != null){
            // A non-numeric port throws NumberFormatException here, which stops UpdateConfig
            // before anything is committed.
            mConfigurationService.putInt("NETWORK_PCSCF_PORT.", Integer.parseInt(xml.getPort()));
        }

        // The theme name is applied only when SU mode was enabled above.
        if(suMode) {
            if(xml.getThemeName() != null){
                mConfigurationService.putString("GENERAL_THEME_NAME.", xml.getThemeName());
            }
        }
        if(xml.getNetworkTransport() != null){
            // Case-insensitive: tcp becomes TCP, tls becomes TLS, and any other value, e.g. udp,
            // is stored as AUTO.
            mConfigurationService.putString("NETWORK_TRANSPORT.",
                    !xml.getNetworkTransport().toUpperCase().equals("TCP") ?
                            (  xml.getNetworkTransport().toUpperCase().equals("TLS") ? "TLS" : "AUTO") : "TCP");
        }

        //extrait cmd
        if(xml.getSendText() != null) {
            // Stored in the ext-cmd service rather than the configuration, so it is not part of
            // the commit.
            mExtCmdService.setExtCmdSendText(xml.getSendText());
        }

        //temp settings
        if(xml.getHashTemp() != null) {
            mConfigurationService.putString("IVES_HASHTEMP.", xml.getHashTemp());
        }

        //emergency num
        if(xml.getEmergencyNum() != null) {
            mConfigurationService.putString("IVES_EMERGENCY_NUM.", xml.getEmergencyNum());
        }

        //sipsecure : boolean
        if(xml.getSipSecure() != null && xml.getSipSecure().equals("1")) {
            // A sipsecure value of 1 forces mandatory DTLS-SRTP, stored as the enum names;
            // anything else restores the configuration defaults.
            mConfigurationService.putString("SECURITY_SRTP_MODE.", tmedia_srtp_mode_t.tmedia_srtp_mode_mandatory.toString());
            mConfigurationService.putString("SECURITY_SRTP_TYPE.", tmedia_srtp_type_t.tmedia_srtp_type_dtls.toString());

        }else{
            mConfigurationService.putString("SECURITY_SRTP_MODE.", NgnConfigurationEntry.DEFAULT_SECURITY_SRTP_MODE);
            mConfigurationService.putString("SECURITY_SRTP_TYPE.", NgnConfigurationEntry.DEFAULT_SECURITY_SRTP_TYPE);
        }

        //settings for network quality
        if(xml.getNetworkQuality() != null){
            mConfigurationService.putString("GENERAL_NETWORK_QUALITY.", xml.getNetworkQuality());
        }

        //configure engine monitoring mode
        if(xml.getCallMonitoring() != null){
            mConfigurationService.putString("MEDIA_CALL_MONITORING.", xml.getCallMonitoring());
            // The raw string is stored before it is parsed, so a non-numeric value is saved and
            // then throws, ending UpdateConfig before commit.
            SetMonitorMode(Integer.parseInt(xml.getCallMonitoring()));
        }

        //Hardware encoding option
        if(xml.getHardwareEncoding() != null){
            boolean enable = xml.getHardwareEncoding().equals("1");
            mConfigurationService.putBoolean("USE_HW_H264.", enable);
        }else{
            // A missing option disables hardware H264 rather than keeping a previous setting.
            mConfigurationService.putBoolean("USE_HW_H264.", false);
        }

        //configure static settings if any
        if(xml.getServiceAPI() != null){
            mConfigurationService.putString("IVES_SERVICE_API.", xml.getServiceAPI());
        }
        if(xml.getPrepaid() != null){
            boolean enable = xml.getPrepaid().equals("1");
            mConfigurationService.putBoolean("IVES_PREPAID_BALANCE_STATUS.", enable);
            // Posted on the default bus, before the configuration is committed.
            EventBus.getDefault().post(new PrepaidEvent(enable));
        }
        if(xml.getRestAPI() != null){
            mConfigurationService.putString("IVES_REST_API.", xml.getRestAPI());
        }else{
            // Cleared when absent, so a REST API from an earlier provisioning does not persist.
            mConfigurationService.putString("IVES_REST_API.","");
        }

        // These three events are posted with true on every successful parse, independent of the
        // XML content.
        EventBus.getDefault().post(new VideoMailEvent(true));
        EventBus.getDefault().post(new StatusEvent(true));
        EventBus.getDefault().post(new CompetenceEvent(true));
        // Commit happens before UpdateEngine, which only touches the ext-cmd service.
        SaveConfig();

        UpdateEngine(xml);

        // Set only after the configuration is committed, so onChanged never registers with
        // half-written settings.
        isProvisioningDone= true;
        Log.d(TAG, "Update Config done.");
        if(isNgnNetworkServiceConnected) {
            Log.d(TAG, "(UpdateConfig) NgnNetworkService is connected: launch Register.");
            // The connect mode is reset to SIP_UNKNOWN before each register issued from here.
            mSipService.setmSipConnectMode(NgnSipService.eSipConnectMode.SIP_UNKNOWN);
            mSipService.register(mCtx, true);
        } else if (mNetworkService.IsConnected()){
            Log.d(TAG, "(UpdateConfig) NgnNetworkService is connected: launch Register.");
            mSipService.setmSipConnectMode(NgnSipService.eSipConnectMode.SIP_UNKNOWN);
            mSipService.register(mCtx, true);
        }
    }



    /**
     * Only for a hash-based launch (non-empty hash) with an outgoingCall value does the
     * server-supplied number replace the out-call number. Always returns true.
     */
    private boolean UpdateEngine(ProXMLHandler xml){

        //calling with hash code
        if(!(mExtCmdService.getExtCmdOutCallHash().equals("")) && xml.getOutgoingCall() != null) {
            mExtCmdService.setExtCmdOutCallNum(xml.getOutgoingCall());
        }

        return true;
    }

    /**
     * On a successful commit the app version and default preference values are recorded; a failed
     * commit is only logged, and true is returned either way.
     */
    private boolean SaveConfig(){
        // Save application settings
        if (mConfigurationService.commit()) {
            PreferencesUtils.setVersions(djanah.getVersionName());
            PreferencesUtils.setAppDefaultValues();
        } else {
            Log.e(TAG, "Failed to commit() configuration");
        }
        return true;
    }


    /**
     * Escapes the five HTML-special characters, e.g. <a&'b> becomes &lt;a&amp;&#39;b&gt;; other
     * characters pass unchanged. A null argument throws NullPointerException at s.length().
     */
    public static String htmlEncode(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch(c) {
                case '\'': out.append("&#39;"); break;
                case '\"': out.append("&quot;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /*********************************************************************************************************************************
    Method : implementing observer for service launched
    *********************************************************************************************************************************/
    @Override
    public void onChanged(Object arg) {

        // Only a CONNECTED state is acted on; other states and other argument types are ignored
        // and the observer stays registered.
        if ((arg instanceof NgnNetworkService.CONNECTION_STATE)) {

            final NgnNetworkService.CONNECTION_STATE state = (NgnNetworkService.CONNECTION_STATE) arg;
            if (state.equals(NgnNetworkService.CONNECTION_STATE.CONNECTED)) {
                Log.d(TAG, "NgnNetworkService is CONNECTED");

                // Set even when provisioning is still pending, so UpdateConfig registers later.
                isNgnNetworkServiceConnected= true;
                if(isProvisioningDone) {
                    Log.d(TAG, "Launching REGISTER");
                    // When getHaveOnRegister reports false, the SIP service is started before
                    // registering.
                    if (mSipService.getHaveOnRegister()) {
                        mSipService.register(mCtx, true);
                    } else {
                        mSipService.start();
                        mSipService.register(mCtx, true);
                    }
                }
                // Unregistering after the first CONNECTED event means later reconnections no
                // longer trigger registration from this object.
                if (mNetworkService != null) {
                    ((NgnNetworkService) mNetworkService).unregisterObserver(this);
                }
            }
        }
    }
}
