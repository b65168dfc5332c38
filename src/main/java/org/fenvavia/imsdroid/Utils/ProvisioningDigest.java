/*
 * Runs account provisioning in the background: it waits for the network, fetches an XML document
 * from the provisioning server over HTTP with digest authentication, and writes the values it
 * finds into the configuration service. The constructor builds the request URL from the
 * provisioning domain and the device MAC address. doInBackground turns the HTTP outcome into one
 * of the integer status codes. For a 200 response, ParseDoc, UpdateConfig, SaveConfig and
 * UpdateEngine run on the worker thread. onPostExecute then starts SIP registration or broadcasts
 * a registration-failure event, and onCancelled broadcasts its own failure event instead.
 */
package org.fenvavia.imsdroid.Utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import fr.drasatra.djanah.MyEventBusIndex;
import fr.drasatra.djanah.djanah;
import fr.drasatra.engine.Engine;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.fenvavia.imsdroid.Utils.EventBusEvents.CompetenceEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.StatusEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.VideoMailEvent;
import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnExtCmdService;
import org.fenvavia.ngn.services.INgnNetworkService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.services.impl.NgnSipService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.ngn.utils.PreferencesUtils;
import org.fenvavia.tinyWRAP.MediaSessionMgr;
import org.fenvavia.tinyWRAP.tmedia_monitor_mode_t;
import org.fenvavia.tinyWRAP.tmedia_srtp_mode_t;
import org.fenvavia.tinyWRAP.tmedia_srtp_type_t;
import org.greenrobot.eventbus.EventBus;
import org.w3c.dom.Document;

public	class ProvisioningDigest extends AsyncTask<String, String, Integer> {
	private final static String TAG = ProvisioningDigest.class.getCanonicalName();
	private URL mSourceUrl = null;
	private Context mCtx = null;
	private String mStringUrl = null;
	/**
	 * Status codes returned by doInBackground and dispatched on in onPostExecute; each failure
	 * code maps to a registration event type there.
	 */
	private final static int PROVISIONNING_FAILED = 0;
	private final static int PROVISIONNING_OK = 1;
	private final static int PROVISIONNING_CONNECT_KO = 2;
	private final static int PROVISIONNING_IDENT_KO = 3;
	private final static int PROVISIONNING_INCORRECT_PASSWORD = 4;
	private final static int PROVISIONNING_INVALID_ACCOUNT = 5;
	private final static int PROVISIONNING_NO_ACCOUNT = 6;

	private String mLogin;
	private String mPassword;

	/**
	 * Broadcast action sent only after a successful provisioning, just before the SIP registration
	 * request has been issued.
	 */
	public final static String ACTION_PROVISIONNING_SUCCESS = "action-provisionning-success";


	private final INgnConfigurationService mConfigurationService;
	private final INgnSipService mSipService;
	private final INgnExtCmdService mExtCmdService;

	EventBus eventBus = EventBus.builder().addIndex(new MyEventBusIndex()).build();


	/**
	 * Throws MalformedURLException when the provisioning domain plus path does not form a valid
	 * URL, so the caller never gets an instance without mSourceUrl. The MAC address is wrapped in
	 * literal double quotes before it is formatted into the query string.
	 */
	public ProvisioningDigest(String p_login, String p_password) throws Exception {
		String macAddress = "\"" + Engine.getInstance().getNetworkService().getMacAdress() + "\"";

		try {
			mLogin = p_login;
			mPassword = p_password;

			mConfigurationService = Engine.getInstance().getConfigurationService();
			mSipService = Engine.getInstance().getSipService();
			mExtCmdService = Engine.getInstance().getExtCmdService();

			final String path = String.format("identsecure.php?type=android&mac=%s", macAddress);

			mStringUrl = Engine.getProvisioningDomain() + path;
			Log.v(TAG, "Provisioning requested with: " + mStringUrl);

			mSourceUrl = new URL(mStringUrl);

		} catch (final MalformedURLException e) {
			Log.e(TAG, "Provisioning creation failed " + e.getMessage());
			throw e;
		}
	}

	@Override
	protected Integer doInBackground(final String... params) {
		// Starts as PROVISIONNING_IDENT_KO, so a missing NgnEngine or an HTTP code the switch does
		// not handle (for example 500) reports an identification failure.
		Integer status = PROVISIONNING_IDENT_KO;

		if(NgnEngine.getInstance() != null)
		{
			// Networking service
			final INgnNetworkService networkService = NgnEngine.getInstance().getNetworkService();
			Log.d(TAG, "doInBackground : Start http request ");
			// waiting for network
			for(int i = 0; i < 20; ++i){
				if(networkService.IsConnected()){
					break;
				}

				// Checked on every pass so that a cancel() during the wait ends the task early
				// instead of running out the whole 10 seconds.
				final boolean cancelled = isCancelled();
				if(cancelled){
					return PROVISIONNING_CONNECT_KO;
				}

				try {
					Thread.sleep(500);
					Log.d(TAG, "doInBackground wait network!");
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Checked again after the loop because the loop also ends, without a connection, once
			// all 20 attempts are used.
			if(!networkService.IsConnected()){
				Log.d(TAG, "doInBackground no network started !");
				return PROVISIONNING_CONNECT_KO;
			}

			Log.d(TAG, "doInBackground launch connection");

			try {
				// The digest credentials answer the server's 401 challenge. The decorator stores
				// the authenticated state per host in authCache, and the interceptor reads it to
				// pre-authorize later requests made by the same client.
				final DigestAuthenticator authenticator = new DigestAuthenticator(new Credentials(mLogin, mPassword));

				// Use a ConcurrentHashMap as AuthCache
				final Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();

				// The 15-second connect and read timeouts turn a stalled server into an exception,
				// which the catch below maps to PROVISIONNING_FAILED.
				final OkHttpClient client = new OkHttpClient.Builder().
						authenticator(new CachingAuthenticatorDecorator(authenticator, authCache)).
						addInterceptor(new AuthenticationCacheInterceptor(authCache)).
						connectTimeout(15, TimeUnit.SECONDS).
						readTimeout(15, TimeUnit.SECONDS).build();


				final Request request = new Request.Builder().url(mSourceUrl).get().build();

				// execute() blocks, which is acceptable here because doInBackground runs off the
				// UI thread.
				final Response responses = client.newCall(request).execute();
				try {

				final int responseCode = responses.code();
				Log.d(TAG, "ResponseCode: "+ responses.code());

				switch(responseCode){
				case 200:
					status = ParseDoc(responses.body().byteStream()) ? PROVISIONNING_OK : PROVISIONNING_FAILED;
					break;
				// A 401 that remains after the digest authenticator has had its chance to answer
				// the challenge is treated as a wrong password.
				case 401:
					status = PROVISIONNING_INCORRECT_PASSWORD;
					break;
				case 403:
					status = PROVISIONNING_INVALID_ACCOUNT;
					break;
				case 404:
					status = PROVISIONNING_NO_ACCOUNT;
					break;
				default:
					break;

				}
				} finally {
					// Closing in finally releases the connection even when parsing or
					// configuration updates throw.
					responses.close();
				}


			} catch (final Exception e) {
				Log.e(TAG, "Exception get provisionning failed ", e);
				status = PROVISIONNING_FAILED;
			}
		}
		return status;
	}


	@Override
	protected void onPostExecute(final Integer result) {
		Log.d(TAG, "onPostExecute result:" + result);

		Intent intent = new Intent("org.fenvavia.ngn.events.ACTION_REGISTRATION_CHANGED");

		switch(result){
		// Stores the login, resets the SIP connect mode to unknown and then starts registration,
		// so registration uses the configuration that was just committed.
		case PROVISIONNING_OK:
		{
			Log.d(TAG, "Provisioning success");
			mConfigurationService.putString("PROVISIONING_LOGIN.",mLogin, true);
			mSipService.setmSipConnectMode(NgnSipService.eSipConnectMode.SIP_UNKNOWN);
			mSipService.register(mCtx,true);

			Intent provInfoIntent = new Intent(ACTION_PROVISIONNING_SUCCESS);
			NgnApplication.getContext().sendBroadcast(provInfoIntent);

			break;
		}

		// PROVISIONNING_FAILED and PROVISIONNING_IDENT_KO produce the same REGISTRATION_IDENT_NOK
		// event. Every failure event in this switch carries code 503 and an empty message, and
		// listeners tell the cases apart only by the event type.
		case PROVISIONNING_FAILED:
		{
			Log.w(TAG, "Provisioning identification failed");
			intent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED,new NgnRegistrationEventArgs( 0,NgnRegistrationEventTypes.REGISTRATION_IDENT_NOK,(short) 503,""));
			NgnApplication.getContext().sendBroadcast(intent);
			break;
		}
		case PROVISIONNING_CONNECT_KO:
		{
			Log.w(TAG, "Provisioning network failed");
			intent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED,new NgnRegistrationEventArgs( 0,NgnRegistrationEventTypes.REGISTRATION_NOK,(short) 503,""));
			NgnApplication.getContext().sendBroadcast(intent);
			break;
		}
		case PROVISIONNING_IDENT_KO:
		{
			Log.w(TAG, "Provisioning identification failed");
			intent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED,new NgnRegistrationEventArgs( 0,NgnRegistrationEventTypes.REGISTRATION_IDENT_NOK,(short) 503,""));
			NgnApplication.getContext().sendBroadcast(intent);
			break;
		}
		case PROVISIONNING_INCORRECT_PASSWORD:
		{
			Log.w(TAG, "Provisioning identification failed : INCORRECT PASSWORD");
			intent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED,new NgnRegistrationEventArgs( 0,NgnRegistrationEventTypes.REGISTRATION_NOK_INCORRECT_PASSWORD,(short) 503,""));
			NgnApplication.getContext().sendBroadcast(intent);
			break;
		}
		case PROVISIONNING_INVALID_ACCOUNT:
		{
			Log.w(TAG, "Provisioning identification failed : INVALID ACCOUNT");
			intent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED,new NgnRegistrationEventArgs( 0,NgnRegistrationEventTypes.REGISTRATION_NOK_INVALID_ACCOUNT,(short) 503,""));
			NgnApplication.getContext().sendBroadcast(intent);
			break;
		}
		case PROVISIONNING_NO_ACCOUNT:
		{
			Log.w(TAG, "Provisioning identification failed : NO ACCOUNT FOUND");
			intent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED,new NgnRegistrationEventArgs( 0,NgnRegistrationEventTypes.REGISTRATION_NOK_NO_ACCOUNT,(short) 503,""));
			NgnApplication.getContext().sendBroadcast(intent);
			break;
		}
		}
	}

	/**
	 * Maps 0, 1 and 2 to none, local dump and network send. It returns true only when the mode is
	 * recognised and the media stack accepts it, and any other value leaves the stack untouched
	 * and returns false.
	 */
	private boolean SetMonitorMode(final int p_mode){
		tmedia_monitor_mode_t monitor_mode = tmedia_monitor_mode_t.tmedia_monitor_mode_none;

		boolean configured = true;

		switch (p_mode){
		case 0:
			monitor_mode = tmedia_monitor_mode_t.tmedia_monitor_mode_none;
			Log.d(TAG, "[CONFIG] No monitoring required");
			break;
		case 1:
			monitor_mode = tmedia_monitor_mode_t.tmedia_monitor_mode_local_dump;
			Log.d(TAG, "[CONFIG] Local monitoring with local dump required");
			break;
		case 2:
			monitor_mode = tmedia_monitor_mode_t.tmedia_monitor_mode_send;
			Log.d(TAG, "[CONFIG] Network monitoring required");
			break;
		default:
			Log.d(TAG, "[CONFIG] Monitoring mode unknown. Don't configure the stack with mode: " + p_mode);
			configured = false;
			break;
		}

		if(configured){
			configured = MediaSessionMgr.defaultsSetMonitorMode(monitor_mode);
			if(configured){
				Log.d(TAG, "[CONFIG] Monitoring mode successfully configured in stack");
			}else{
				Log.w(TAG, "[CONFIG] Failed to configure stack with monitor mode: " + p_mode);
			}
		}
		return configured;
	}

	/**
	 * Elements absent from the document (null getters) leave their stored values unchanged. The
	 * exceptions are SRTP and hardware H.264, which are reset to defaults, and SU mode, which
	 * becomes false.
	 */
	private void UpdateConfig(final ProXMLHandler p_ProXmlHandler)
	{
		// SU mode is true only for the exact string "1"; "true", "01" or a missing element all
		// give false.
		final boolean su = (p_ProXmlHandler.getSu()!=null)?p_ProXmlHandler.getSu().equals("1"):false;

		mConfigurationService.putBoolean("SU_MODE.", su);
		if(p_ProXmlHandler.getDisplayName()!=null)
			mConfigurationService.putString("IDENTITY_DISPLAY_NAME.", p_ProXmlHandler.getDisplayName());
		if(p_ProXmlHandler.getImpi()!=null)
			mConfigurationService.putString("IDENTITY_IMPI.", p_ProXmlHandler.getImpi());
		if(p_ProXmlHandler.getImpu()!=null)
			mConfigurationService.putString("IDENTITY_IMPU.", p_ProXmlHandler.getImpu());
		if(p_ProXmlHandler.getPassword()!=null)
			mConfigurationService.putString("IDENTITY_PASSWORD.", p_ProXmlHandler.getPassword());
		if(p_ProXmlHandler.getDomaine()!=null)
			mConfigurationService.putString("NETWORK_REALM.", p_ProXmlHandler.getDomaine());
		if(p_ProXmlHandler.getProxy()!=null)
			mConfigurationService.putString("NETWORK_PCSCF_HOST.", p_ProXmlHandler.getProxy());
		if(p_ProXmlHandler.getPort()!=null)
			mConfigurationService.putInt("NETWORK_PCSCF_PORT.", Integer.parseInt(p_ProXmlHandler.getPort()));

		// The theme is applied only to SU accounts, so a theme sent for a normal account is
		// ignored.
		if(su && p_ProXmlHandler.getThemeName()!=null) mConfigurationService.putString("GENERAL_THEME_NAME.", p_ProXmlHandler.getThemeName());

		if(p_ProXmlHandler.getNetworkTransport()!=null)
		{
			// The comparison is case-insensitive: "tcp" gives TCP, "Tls" gives TLS, and any other
			// value such as "udp" is stored as AUTO.
			final String networkTransport = !p_ProXmlHandler.getNetworkTransport().toUpperCase().equals("TCP") ?
					(p_ProXmlHandler.getNetworkTransport().toUpperCase().equals("TLS") ? "TLS":"AUTO") :"TCP";
					mConfigurationService.putString("NETWORK_TRANSPORT.", networkTransport);
		}

		if(p_ProXmlHandler.getSendText() != null) {
			mExtCmdService.setExtCmdSendText(p_ProXmlHandler.getSendText());
		}


		if(p_ProXmlHandler.getHashTemp() != null)
			mConfigurationService.putString("IVES_HASHTEMP.", p_ProXmlHandler.getHashTemp());


		if(p_ProXmlHandler.getEmergencyNum() != null)
			mConfigurationService.putString("IVES_EMERGENCY_NUM.", p_ProXmlHandler.getEmergencyNum());

		// Only "1" forces mandatory DTLS-SRTP; any other value, like a missing element, falls back
		// to the default mode and type.
		if(p_ProXmlHandler.getSipSecure() != null && p_ProXmlHandler.getSipSecure().equals("1")){
			mConfigurationService.putString("SECURITY_SRTP_MODE.", tmedia_srtp_mode_t.tmedia_srtp_mode_mandatory.toString());
			mConfigurationService.putString("SECURITY_SRTP_TYPE.", tmedia_srtp_type_t.tmedia_srtp_type_dtls.toString());
		}else{
			// If no response from Provisioning, reset this values to default
			mConfigurationService.putString("SECURITY_SRTP_MODE.", NgnConfigurationEntry.DEFAULT_SECURITY_SRTP_MODE);
			mConfigurationService.putString("SECURITY_SRTP_TYPE.", NgnConfigurationEntry.DEFAULT_SECURITY_SRTP_TYPE);
		}

		if(p_ProXmlHandler.getNetworkQuality() != null) {
			mConfigurationService.putString("GENERAL_NETWORK_QUALITY.", p_ProXmlHandler.getNetworkQuality());
		}

		if(p_ProXmlHandler.getCallMonitoring() != null) {
			mConfigurationService.putString("MEDIA_CALL_MONITORING.", p_ProXmlHandler.getCallMonitoring());
			// The raw string is stored first and then parsed. For example, "2" selects network
			// send monitoring, while a non-numeric value throws after the string has been saved.
			SetMonitorMode(Integer.parseInt(p_ProXmlHandler.getCallMonitoring()));
		}


		if(p_ProXmlHandler.getHardwareEncoding() != null) {
			boolean enabled = p_ProXmlHandler.getHardwareEncoding().equals("1");
			mConfigurationService.putBoolean("USE_HW_H264.", enabled);
		}
		else{
			// If no response from Provisioning, reset this values to default
			mConfigurationService.putBoolean("USE_HW_H264.",false);
		}

		if(p_ProXmlHandler.getServiceAPI() != null) {
			mConfigurationService.putString("IVES_SERVICE_API.", p_ProXmlHandler.getServiceAPI());
		}


		// Posted on the default EventBus before the commit, so subscribers are notified while
		// SaveConfig has not yet run.
		EventBus.getDefault().post(new VideoMailEvent(true));
		EventBus.getDefault().post(new StatusEvent(true));
		EventBus.getDefault().post(new CompetenceEvent(true));
		// The commit must come before UpdateEngine and before registration in onPostExecute so
		// that stored values are in place when they are read.
		SaveConfig();

		UpdateEngine(p_ProXmlHandler);
	}

	/**
	 * The outgoing-call number is applied only when an out-call hash is already set and the
	 * document supplies a number. The method returns true in every case.
	 */
	private boolean UpdateEngine(final ProXMLHandler p_ProXmlHandler)
	{
		if(!mExtCmdService.getExtCmdOutCallHash().equals("") && p_ProXmlHandler.getOutgoingCall()!= null)
		{
			mExtCmdService.setExtCmdOutCallNum(p_ProXmlHandler.getOutgoingCall());
		}
		return true;
	}
	/**
	 * Records the app version and applies default preference values only when the commit succeeds.
	 * A failed commit is just logged, and the method still returns true.
	 */
	private boolean SaveConfig()
	{
		if(mConfigurationService.commit()){
			PreferencesUtils.setVersions(djanah.getVersionName());
			PreferencesUtils.setAppDefaultValues();
		}
		else{
			Log.e(TAG,"Failed to commit() configuration");
		}
		return true;
	}

	/**
	 * Parses with DOM and entity-reference expansion turned off. A parse or ProXMLHandler failure
	 * returns false without touching configuration, whereas exceptions from UpdateConfig are
	 * outside this try and propagate to doInBackground.
	 */
	private boolean ParseDoc(final InputStream p_inStream)
	{
		ProXMLHandler docHandler = null;
		boolean bData = true;

		try {
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setExpandEntityReferences(false);
			final DocumentBuilder db = dbf.newDocumentBuilder();

			final Document doc = db.parse(p_inStream);
			docHandler = new ProXMLHandler(doc);
		} catch (final Exception e) {
			Log.e(TAG, "ParseDoc  failed ", e);
			bData = false;
		}

		if(bData)
		{
			UpdateConfig(docHandler);
		}
		return bData;
	}

    /**
     * Sent as the message of the cancellation event so that listeners can tell a user cancel apart
     * from a network REGISTRATION_NOK.
     */
    public static final String REGISTRATION_CANCELLED_BY_USER = "registration_cancelled_by_user";

	/**
	 * Broadcasts REGISTRATION_NOK with code 503 and the user-cancel marker. No provisioning status
	 * is reported in this case because onPostExecute does not run.
	 */
	@Override
	public void onCancelled(){
		Log.v(TAG, "Provisioning cancelling.");
		super.onCancelled();

		final Intent intent = new Intent("org.fenvavia.ngn.events.ACTION_REGISTRATION_CHANGED");
		intent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED,new NgnRegistrationEventArgs( 0,NgnRegistrationEventTypes.REGISTRATION_NOK,(short) 503,
				REGISTRATION_CANCELLED_BY_USER));
		NgnApplication.getContext().sendBroadcast(intent);
	}
}
