/*
 * Holds the state of one external command: call number, hash, conference, success and error URLs,
 * login, password, screen, config value, media type, plus the action, chargingVector, conf and
 * etat values read from a URL on one fixed authority. Callers fill fields through the setters, and
 * extCmdExtractUrlInfo parses a URL into the url-info fields, which getUrlInfo later joins back
 * into a query string. endOfExtCmd opens the success or error URL with an ACTION_VIEW intent, then
 * clears the command fields while keeping the url-info group, and stores the final status. Only
 * the web-view flag accessors are synchronized.
 */
package org.fenvavia.ngn.services.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.net.URL;

import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnExtCmdService;

public class NgnExtCmdService extends NgnBaseService implements INgnExtCmdService {
	private static final String TAG = NgnExtCmdService.class.getCanonicalName();

	public enum eExtCmdMode {
		ModeUnknow,
		ModeInvitation,
		ModeConnect,
	};

	/**
	 * endOfExtCmd opens the success URL for StatusTrue, does nothing for StatusUnknown, and opens
	 * the error URL for every other value, StatusFalse included.
	 */
	public enum eExtCmdStatus {
		StatusUnknown,
		StatusTrue,
		StatusFalse,
		StatusNetworkError,
		StatusIdentError,
		StatusHashError,
		StatusNumError,
	};

	/**
	 * Compared with URL.getAuthority(), which includes any port, so a URL naming a port here does
	 * not match and leaves the url-info fields unchanged.
	 */
	private final static String URLINFO_IVES_AUTH = "www.provider.example";
	/**
	 * These names drive both the parsing in extCmdExtractUrlInfo and the rebuilding in getUrlInfo,
	 * so the two stay consistent.
	 */
	private final static String QUERY_URLINFO_ACTION = "action";
	private final static String QUERY_URLINFO_CHARGING_VECTOR = "chargingVector";
	private final static String QUERY_URLINFO_CONF = "conf";
	private final static String QUERY_URLINFO_ETAT = "etat";

	/**
	 * Command fields: every resetExtCmdFields call sets these to "", whatever its flags.
	 */
	private String mExtCmdOutCallNum;
	private String mExtCmdOutCallHash;
	private String mExtCmdOutCallConf;
	private String mExtCmdOutUrl;
	private String mExtCmdErrorUrl;
	private String mExtCmdLogin;
	private String mExtCmdPwd;
	private String mExtCmdScreen;
	private String mExtCmdConfigValue;
	/**
	 * Cleared only when resetExtCmdFields is asked to reset status fields.
	 */
	private String mInfoRemotePartyUri;

	// extraction of [action=&chargingVector=&conf=&etat=] from a URL
	private String mUrlInfoAction;
	/**
	 * The constructor sets these to "", and getUrlInfo calls equals on them directly, so they must
	 * not become null.
	 */
	private String mUrlInfoChargingVector;
	private String mUrlInfoConf;
	private String mUrlInfoEtat;

	private String mRequestCall;
	/**
	 * No reset touches this field; it stays null until setExtCmdSendText is called.
	 */
	private String mExtCmdSendText;

	private NgnMediaType mCallMediaType;

	private eExtCmdMode mExtCmdMode = eExtCmdMode.ModeUnknow;
	private eExtCmdStatus mExtCmdStatus = eExtCmdStatus.StatusUnknown;

	/**
	 * Read and written only through the synchronized accessors below.
	 */
	private Boolean mWebViewExecuteExtCmd = false;

	/**
	 * Kept across resets; only setExtCmdContent_title changes it.
	 */
	private String mContentTitle = "";

	public NgnExtCmdService() {
		super();

		// Fills every string field except mExtCmdSendText with "" and sets the media type to None.
		resetExtCmdFields(true);
	}

	@Override
	protected void finalize() throws Throwable {
		Log.d(TAG, "Destroy external command service ...");
		super.finalize();
	}

	// START method
	@Override
	public boolean start() {
		Log.d(TAG, "starting...");
		return true;
	}

	// STOP method
	@Override
	public boolean stop() {
		Log.d(TAG, "stopping...");
		return true;
	}

	@Override
	public void resetExtCmdFields(boolean resetStatusFields) {
		// Also resets the media type, as endOfExtCmd relies on.
		resetExtCmdFields(resetStatusFields, true);
	}
	
	@Override
	public void resetExtCmdFields(boolean resetStatusFields, boolean resetMediaType) {
		this.mExtCmdOutCallNum = "";
		this.mExtCmdOutCallHash = "";
		this.mExtCmdOutCallConf = "";
		this.mExtCmdOutUrl = "";
		this.mExtCmdErrorUrl = "";
		this.mExtCmdLogin = "";
		this.mExtCmdPwd = "";
		this.mExtCmdScreen = "";
		this.mExtCmdConfigValue = "";
		
		// The mode goes back to ModeUnknow on every reset, even when status fields are kept.
		mExtCmdMode = eExtCmdMode.ModeUnknow;
		if (resetStatusFields) {
			this.mExtCmdStatus = eExtCmdStatus.StatusUnknown;
			this.mUrlInfoAction = "";
			this.mUrlInfoChargingVector = "";
			this.mUrlInfoConf = "";
			this.mUrlInfoEtat = "";
			this.mInfoRemotePartyUri = "";

			this.mRequestCall = "";
		}
		if (resetMediaType) {
			this.mCallMediaType = NgnMediaType.None;	
		}
	}

	// -1-
	// extraction of parameter from an URL
	@Override
	public boolean extCmdExtractUrlInfo(String urlString) {
		Log.d(TAG, "extCmdExtractUrlInfo [" + urlString + "]");

		/* Example: http://tech.provider.example/service086/?action=raccrochage&etat=vrai&chargingVector=0123456&conf=abcdef 
		 * protocol   = "http"                     
		 * host       = "tech.provider.example"
		 * filename   = "/service086/
		 * file       = "/service086/?action=raccrochage&etat=vrai&chargingVector=0123456&conf=abcdef"	
		 * path       = "/service086/"
		 * query 	  = "action=raccrochage&etat=vrai&chargingVector=0123456&conf=abcdef"  
		 */
		try {
			// A string with no known protocol throws MalformedURLException, which the catch below
			// logs, leaving all fields unchanged.
			URL urlInfo = new URL(urlString);
			String path = urlInfo.getPath();
			String query = urlInfo.getQuery();
			String authority = urlInfo.getAuthority();
			
			// URLs without a query or from another authority are skipped silently, and earlier
			// url-info values are kept.
			if (path != null && authority.equals(URLINFO_IVES_AUTH) && query != null) {
				// for all query with format "paramName=paramValue"
				String[] params = query.split("&");
				for (int i=0; i < params.length; i++) {
					// The limit -1 keeps empty values, so "etat=" yields "" and "a=b=c" yields
					// "b". A parameter with no '=' gives a one-element array, so paramInfo[1]
					// throws and the catch stops the loop; parameters before it stay set.
					String[] paramInfo = params[i].split("=", -1); // set param in local values
					// A repeated name overwrites the earlier value, so the last occurrence wins.
					if (paramInfo[0].equals(QUERY_URLINFO_ACTION)) {
						this.mUrlInfoAction = paramInfo[1];
					} else if (paramInfo[0].equals(QUERY_URLINFO_CHARGING_VECTOR)) {
						this.mUrlInfoChargingVector = paramInfo[1];
					} else if (paramInfo[0].equals(QUERY_URLINFO_ETAT)) {
						this.mUrlInfoEtat = paramInfo[1];					
					} else if (paramInfo[0].equals(QUERY_URLINFO_CONF)) {
						this.mUrlInfoConf = paramInfo[1];					
					} else {
		        		Log.d(TAG, "extCmdExtractUrlInfo ignore query[" + paramInfo[0] + "]");		
					}
				}
			}

		} catch (Exception e) {
			Log.d(TAG, "extCmdExtractUrlInfo exception:" + e.getMessage());
		}

		// Returns false in every case; callers read the parsed values through getUrlInfo and the
		// getters.
		return false;		
	}
		
	// -2-
	// end of the external command
	@Override
	public boolean endOfExtCmd(Activity activity, eExtCmdStatus extCmdStatus) {
		// With a null activity no URL is opened and the result stays true.
		boolean ret = true;
		if (activity != null) {
			Log.d(TAG, "endOfExtCmd [" + activity.toString() + "] Status [" + extCmdStatus + "]");
			if (extCmdStatus == eExtCmdStatus.StatusTrue) {
				ret = ExecuteOurUrl(activity);
			} else if (extCmdStatus == eExtCmdStatus.StatusUnknown) {
				ret = true;
			} else {
				ret = ExecuteErrorUrl(activity);
			}
		} else {
			Log.d(TAG, "endOfExtCmd Status [" + extCmdStatus + "]");			
		}
		// Runs after the URL launch because it clears the out and error URLs it uses. Passing
		// false keeps the url-info fields, remote party and call request, and the default resets
		// the media type.
		resetExtCmdFields(false); 
		setWebViewExecuteExtCmd(false);	
		setExtCmdStatus(extCmdStatus);
		return ret;
	}

	@Override
	public synchronized void setWebViewExecuteExtCmd(boolean executed) {
		// Logs only real transitions, so repeated calls with the same value stay quiet.
		if (executed != this.mWebViewExecuteExtCmd) {
			Log.d(TAG, "setWebViewExecuteExtCmd [" + this.mWebViewExecuteExtCmd + "] => [" + executed + "]");
			this.mWebViewExecuteExtCmd = executed;
		}
	}

	@Override
	public synchronized boolean isWebViewExecuteExtCmd() {
		return mWebViewExecuteExtCmd;
	}

	/**
	 * Returns true only when a non-empty error URL reached startActivity without throwing. An
	 * exception such as no activity handling the URI is logged and gives false.
	 */
	public boolean ExecuteErrorUrl(Activity activity) {
		boolean result = false;
		if (activity == null) {
			return false;
		}
		try {
			String error_url = getExtCmdErrorUrl();
			Log.d(TAG, "ExecuteErrorUrl :" + error_url);

			if (error_url != null && ! error_url.equals("")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(error_url));
				// NEW_TASK starts the viewer in its own task rather than on top of the calling
				// activity's stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
				Log.d(TAG, "ExecuteErrorUrl action[" + intent.getAction() + "] scheme[" + intent.getScheme() + "]  ");
				activity.startActivity(intent);
				result = true;
			}
		} catch (Exception e) {
			Log.d(TAG, "ExecuteErrorUrl Exception:" + e.getMessage());
		}
		return result;	

	}

	/**
	 * Same logic as ExecuteErrorUrl, but for the success URL from getExtCmdOutUrl.
	 */
	public boolean ExecuteOurUrl(Activity activity) {
		boolean result = false;
		if (activity == null) {
			return false;
		}		
		try {
			String out_url = getExtCmdOutUrl();
			Log.d(TAG, "ExecuteOurUrl :" + out_url);

			if (out_url != null && ! out_url.equals("")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(out_url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Log.d(TAG, "ExecuteOurUrl action[" + intent.getAction() + "] scheme[" + intent.getScheme() + "]  ");

				activity.startActivity(intent);
				result = true;
			}
		} catch (Exception e) {
			Log.d(TAG, "ExecuteOurUrl Exception:" + e.getMessage());
		}
		return result;	
	}	

	@Override
	public void setExtCmdOutCallHash(String extCmdOutCallHash) {
		mExtCmdOutCallHash = extCmdOutCallHash;
	}

	@Override
	public String getExtCmdOutCallHash() {
		return mExtCmdOutCallHash;	
	}
	
	@Override
	public void setExtCmdScreen(String extCmdScreen) {
		mExtCmdScreen = extCmdScreen;
	}

	@Override
	public String getExtCmdScreen() {
		return mExtCmdScreen;	
	}

	@Override
	public void setExtCmdOutUrl(String extCmdOutUrl) {
		mExtCmdOutUrl = extCmdOutUrl;
	}

	@Override
	public String getExtCmdOutUrl() {
		return mExtCmdOutUrl;	
	}
	
	@Override
	public void setExtCmdErrorUrl(String extCmdErrorUrl) {
		mExtCmdErrorUrl = extCmdErrorUrl;
	}

	@Override
	public String getExtCmdErrorUrl() {
		return mExtCmdErrorUrl;	
	}

	@Override
	public void setExtCmdOutCallNum(String extCmdOutCallNum) {
		mExtCmdOutCallNum = extCmdOutCallNum;
	}

	@Override
	public String getExtCmdOutCallNum() {
		return mExtCmdOutCallNum;	
	}

	@Override
	public void setExtCmdOutCallConf(String extCmdOutCallConf) {
		mExtCmdOutCallConf = extCmdOutCallConf;
	}

	@Override
	public String getExtCmdOutCallConf() {
		return mExtCmdOutCallConf;	
	}
	
	@Override
	public void setExtCmdLogin(String extCmdLogin) {
		mExtCmdLogin = extCmdLogin;
	}

	@Override
	public String getExtCmdLogin() {
		return mExtCmdLogin;	
	}

	@Override
	public void setExtCmdPwd(String extCmdPwd) {
		mExtCmdPwd = extCmdPwd;
	}

	@Override
	public String getExtCmdPwd() {
		return mExtCmdPwd;	
	}

	@Override
	public void setInfoRemotePartyUri(String infoRemotePartyUri) {
		mInfoRemotePartyUri = infoRemotePartyUri;
	}

	@Override
	public String getInfoRemotePartyUri() {
		return mInfoRemotePartyUri;	
	}

	// return [action=value&chargingVector=value&conf=value&etat=value]
	@Override
	public String getUrlInfo() {
		// Joins non-empty fields in the fixed order action, chargingVector, conf, etat, with no
		// URL encoding. Example: action "", chargingVector "0123456", conf "", etat "vrai" gives
		// "chargingVector=0123456&etat=vrai", because bAddSep stays false until the first field is
		// written.
		String strUrlInfo = "";
		boolean bAddSep = false;
		if (! mUrlInfoAction.equals("")) {
			strUrlInfo = String.format("%s=%s", QUERY_URLINFO_ACTION, mUrlInfoAction);
			bAddSep = true;
		}
		if (! mUrlInfoChargingVector.equals("")) {
			strUrlInfo = String.format("%s%s%s=%s", strUrlInfo, bAddSep ? "&" : "", 
					QUERY_URLINFO_CHARGING_VECTOR, mUrlInfoChargingVector);
			bAddSep = true;
		}
		if (! mUrlInfoConf.equals("")) {
			strUrlInfo = String.format("%s%s%s=%s", strUrlInfo, bAddSep ? "&" : "", 
					QUERY_URLINFO_CONF, mUrlInfoConf);
			bAddSep = true;
		}
		if (! mUrlInfoEtat.equals("")) {
			strUrlInfo = String.format("%s%s%s=%s", strUrlInfo, bAddSep ? "&" : "", 
					QUERY_URLINFO_ETAT, mUrlInfoEtat);
		}
		return strUrlInfo;
	}
	
	/**
	 * Not part of INgnExtCmdService, so it needs a reference to this class.
	 */
	public String getUrlInfoChargingVector() {
		return mUrlInfoChargingVector;
	}

	@Override
	public void setExtCmdMode(eExtCmdMode mode) {
		mExtCmdMode = mode;
	}

	@Override
	public eExtCmdMode getExtCmdMode() {
		return mExtCmdMode;
	}

	@Override
	public void setExtCmdStatus(eExtCmdStatus extCmdStatus) {
		mExtCmdStatus = extCmdStatus;
	}

	@Override
	public eExtCmdStatus getExtCmdStatus() {
		return mExtCmdStatus;
	}

	/**
	 * Cleared only with the status fields, so it survives endOfExtCmd.
	 */
	@Override
	public void setExtCmdCallRequest(String extCmdRequest) {
		this.mRequestCall = extCmdRequest;
	}

	@Override
	public String getExtCmdCallRequest() {
		return this.mRequestCall;
	}

	@Override
	public void setExtCmdCallMediaType(NgnMediaType mediaType) {
		mCallMediaType = mediaType;
	}

	@Override
	public NgnMediaType getExtCmdCallMediaType() {
		return mCallMediaType;
	}

	@Override
	public String getExtCmdContent_title() {
		return mContentTitle;
	}

	/**
	 * A null title is ignored and the previous title is kept.
	 */
	@Override
	public void setExtCmdContent_title(String content_title) {
		if (content_title != null) {
			mContentTitle = content_title;
		}
	}

	@Override
	public void setExtCmdSendText(String sendText) {
		mExtCmdSendText = sendText;
	}

	@Override
	public String getExtCmdSendText() {
		return mExtCmdSendText;
	}

	/**
	 * Cleared to "" by every reset, unlike the send text and content title.
	 */
	@Override
	public void setExtCmdConfigValue(String configValue) {
		mExtCmdConfigValue = configValue;
	}

	@Override
	public String getExtCmdConfigValue() {
		return mExtCmdConfigValue;
	}

}
