/*
 * Builds a provisioning request URL from either a login and password or the stored
 * external-command hash. It then fetches that URL over HTTP, parses the XML reply and writes the
 * returned identity, network and theme values into the configuration service before starting SIP
 * registration. A constructor sets mStringUrl, and get() then waits up to about ten seconds for
 * the network and performs the request synchronously, so it belongs off the main thread. Parsing
 * flows from ParseDoc to UpdateConfig, which then calls SaveConfig and UpdateEngine. On a network,
 * status or parse failure, get() broadcasts ACTION_REGISTRATION_CHANGED with a registration event
 * and returns false.
 */
package org.fenvavia.imsdroid.Utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import fr.drasatra.djanah.djanah;
import fr.drasatra.engine.Engine;

import java.io.InputStream;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnExtCmdService;
import org.fenvavia.ngn.services.INgnNetworkService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.PreferencesUtils;
import org.w3c.dom.Document;

public class ProvisioningSync {
	private static final String TAG = ProvisioningSync.class.getCanonicalName();
    public static final String REGISTRATION_CANCELLED_BY_USER = "registration_cancelled_by_user";
	private final INgnConfigurationService mConfigurationService;
	private final INgnSipService mSipService;
	private final INgnExtCmdService mExtCmdService;
	private Context mCtx = null;
	/**
	 * Full request URL requested by get(); in the credential form it embeds the encoded password,
	 * so logs pass it through hidePassword.
	 */
	private String mStringUrl = null;
	
	
	/**
	 * Each credential is escaped by htmlEncode and then URL-encoded, e.g. password a&b becomes
	 * a&amp;b and then a%26amp%3Bb. The MAC lookup runs outside the try, so its exceptions
	 * propagate unlogged; anything failing inside is logged and rethrown.
	 */
	public ProvisioningSync(Context p_ctx, String p_login, String p_password) throws Exception {
		String macAdress = "\""+Engine.getInstance().getNetworkService().getMacAdress()+"\"";

		try {
			String login = URLEncoder.encode(htmlEncode(p_login), "UTF-8");
			String password = URLEncoder.encode(htmlEncode(p_password), "UTF-8");
			
			mConfigurationService = Engine.getInstance().getConfigurationService();
			mSipService = Engine.getInstance().getSipService();
			mExtCmdService = Engine.getInstance().getExtCmdService();
			mStringUrl = Engine.getProvisioningDomain()+"ident.php?type=android&login=" + login + "&password=" + password + "&mac=" + URLEncoder.encode(macAdress, "UTF-8");
	    	Log.v(TAG, "Provisioning requested with:"+hidePassword(mStringUrl));
		} catch (Exception e) {
			Log.e(TAG, "Provisioning creation failed "+e.getMessage());
			throw e;
		}
	}	
	
	/**
	 * Appends conf, num and mediaType, in that order after mac and hash, only when the service
	 * returns a non-empty value for each; e.g. an empty conf and num 1234 give
	 * ...&hash=<hash>&num=1234. mediaType is htmlEncoded but not URL-encoded.
	 */
	public ProvisioningSync(Context p_ctx) throws Exception {
		String macAdress = URLEncoder.encode("\""+Engine.getInstance().getNetworkService().getMacAdress()+"\"", "UTF-8");

		try {
			mConfigurationService = Engine.getInstance().getConfigurationService();
			mSipService = Engine.getInstance().getSipService();
			mExtCmdService = Engine.getInstance().getExtCmdService();

			// htmlEncode throws NullPointerException on a null hash, which the catch logs and
			// rethrows.
			String hashtemp = URLEncoder.encode(htmlEncode(mExtCmdService.getExtCmdOutCallHash()), "UTF-8");
			String num = "";
			String conf = "";
			String mediaType = "";
			if (!mExtCmdService.getExtCmdOutCallNum().equals(""))
				num = "&num=" + URLEncoder.encode(htmlEncode(mExtCmdService.getExtCmdOutCallNum()), "UTF-8");
			if (!mExtCmdService.getExtCmdOutCallConf().equals(""))
				conf = "&conf=" + URLEncoder.encode(htmlEncode(mExtCmdService.getExtCmdOutCallConf()), "UTF-8");
			if (!mExtCmdService.getExtCmdCallMediaType().toString().equals(""))
				mediaType = "&mediaType=" + htmlEncode(mExtCmdService.getExtCmdCallMediaType().toString());

		Log.v(TAG, "Provisioning requested hash["+hashtemp+"]"+
				" conf["+conf+"]"+
				" num["+num+"]");
		
			mStringUrl = Engine.getProvisioningDomain()+"ident.php?type=android&mac=" + macAdress + "&hash=" + hashtemp;
			
			if (conf != null) {
				if (!conf.equals("")){
					mStringUrl+=conf;
				}
			}
			
			if (num != null) {
				if (!num.equals("")){
					mStringUrl+=num;
				}
			}
			if (mediaType != null) {
				if (!mediaType.equals("")){
					mStringUrl+=mediaType;
				}
			}
			Log.v(TAG, "Provisioning requested with:"+mStringUrl);			
	    	
		} catch (Exception e) {
			Log.e(TAG, "Provisioning creation failed "+e.getMessage());
			throw e;
		}
	}	
	
	/**
	 * Returns true when the server answers 200 and either the body parses or there is no entity,
	 * in which case nothing is registered. An exception from the request, the parse stream or
	 * register is only logged and yields false without a broadcast.
	 */
	public boolean get() {
        INgnNetworkService mNetworkService = NgnEngine.getInstance().getNetworkService();
		boolean b_result = false;
        Intent evtRegInt = new Intent("org.fenvavia.ngn.events.ACTION_REGISTRATION_CHANGED");

		Log.d(TAG, "ProvisioningSync : Start http request :"+hidePassword(mStringUrl));
		try {
            int count = 0;
            // Polls every 500 ms for at most 20 tries, about 10 seconds; an interrupt is printed
            // and still counts as a try.
            while (count < 20 && !mNetworkService.IsConnected()) {
                try {
                    Thread.sleep(500);
                    Log.d(TAG, "doInBackground wait network!");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                count++;
            }
            
            if(!mNetworkService.IsConnected()) {
                Log.w(TAG, "Provisioning network failed");
				evtRegInt.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED,  new NgnRegistrationEventArgs(0,
                                NgnRegistrationEventTypes.REGISTRATION_NOK, (short) 503, ""));
                NgnApplication.getContext().sendBroadcast(evtRegInt);
            }
            else {
            	// Only reported as success once the whole request has completed without error
            	boolean l_result = true;
            	Log.v(TAG, "Provisioning requested with:"+hidePassword(mStringUrl));
    			HttpResponse l_httpResponse;
    			HttpEntity l_httpEntity;
    			HttpClient l_client = new DefaultHttpClient();
    			HttpGet l_get = new HttpGet(mStringUrl);
    
    			l_httpResponse = l_client.execute(l_get);
    			l_httpEntity = l_httpResponse.getEntity();
    			int code = l_httpResponse.getStatusLine().getStatusCode();
    
    			Log.d(TAG, "Provisioning requested respons ["+code+"] "+l_httpResponse.getStatusLine().toString());
    
    			if (code != 200) {
					l_result = false;
    				Log.w(TAG, "Provisioning identification failed");
					// Status and parse failures send REGISTRATION_IDENT_NOK, while the network
					// timeout above sends REGISTRATION_NOK; both carry 503.
					evtRegInt.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED,  new NgnRegistrationEventArgs(0,
                                NgnRegistrationEventTypes.REGISTRATION_IDENT_NOK, (short) 503, ""));
                    NgnApplication.getContext().sendBroadcast(evtRegInt);
    			}
    			else if (l_httpEntity != null) {
    				InputStream l_inputStream = l_httpEntity.getContent();
					// ParseDoc commits the new identity before returning true, so register below
					// uses the fresh values.
					if (!ParseDoc(l_inputStream)) {
    					Log.w(TAG, "Provisioning identification failed");
						evtRegInt.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED,  new NgnRegistrationEventArgs(0,
                                    NgnRegistrationEventTypes.REGISTRATION_IDENT_NOK, (short) 503, ""));
                        NgnApplication.getContext().sendBroadcast(evtRegInt);
                        l_result = false;
					}else {
						mSipService.register(mCtx,true);
					}	
					l_inputStream.close();
    			}
    			b_result = l_result;
    		}

		} catch (Exception e) {
			Log.e(TAG, "Provisioning creation failed "+e.getMessage());
		}
		return b_result;
	}
	

	/**
	 * Writes only non-null reply values, leaving existing keys untouched, except SU_MODE, which is
	 * always written: true only for exactly "1". The theme is applied only in that mode. A
	 * non-numeric port throws NumberFormatException, which ParseDoc catches, so SaveConfig is
	 * never reached.
	 */
	private void UpdateConfig(ProXMLHandler docBuild) {
		boolean suMode = false;
		
		if(docBuild.getSu() != null) suMode = docBuild.getSu().equals("1");
		else suMode = false;
		
		mConfigurationService.putBoolean("SU_MODE.", suMode);
		
		if(docBuild.getDisplayName() != null) mConfigurationService.putString("IDENTITY_DISPLAY_NAME.", docBuild.getDisplayName());
		if(docBuild.getImpi() != null) mConfigurationService.putString("IDENTITY_IMPI.", docBuild.getImpi());
		if(docBuild.getImpu() != null) mConfigurationService.putString("IDENTITY_IMPU.", docBuild.getImpu());
		if(docBuild.getPassword() != null) mConfigurationService.putString("IDENTITY_PASSWORD.", docBuild.getPassword());
		
		if(docBuild.getDomaine() != null) mConfigurationService.putString("NETWORK_REALM.", docBuild.getDomaine());
		if(docBuild.getProxy() != null) mConfigurationService.putString("NETWORK_PCSCF_HOST.", docBuild.getProxy());
		if(docBuild.getPort() != null) mConfigurationService.putInt("NETWORK_PCSCF_PORT.", Integer.parseInt(docBuild.getPort()));

		if(suMode) {
			if(docBuild.getThemeName() != null) mConfigurationService.putString("GENERAL_THEME_NAME.", docBuild.getThemeName());
		}
		
		// Matched case-insensitively: tcp gives TCP, tls gives TLS, anything else, such as udp,
		// gives AUTO.
		if(docBuild.getNetworkTransport() != null) mConfigurationService.putString("NETWORK_TRANSPORT.",
				((docBuild.getNetworkTransport().toUpperCase().equals("TCP")) ? "TCP":((docBuild.getNetworkTransport().toUpperCase().equals("TLS")) ? "TLS": "AUTO")));
		if (docBuild.getSendText() != null)
			mExtCmdService.setExtCmdSendText(docBuild.getSendText());
		
		if (docBuild.getEmergencyNum() != null)
			mConfigurationService.putString("IVES_EMERGENCY_NUM.", docBuild.getEmergencyNum());
		
		SaveConfig();
		UpdateEngine(docBuild);
	}

	
	/**
	 * The outgoing call number is replaced only when a hash is stored; the return value is always
	 * true and UpdateConfig discards it.
	 */
	private boolean UpdateEngine(ProXMLHandler docBuild) {
		if (!mExtCmdService.getExtCmdOutCallHash().equals("")) {
			if(docBuild.getOutgoingCall() != null)
				mExtCmdService.setExtCmdOutCallNum(docBuild.getOutgoingCall());
		}
		return true;
	}
	
	/**
	 * A failed commit is only logged, skipping the version and default-value updates, yet it still
	 * returns true.
	 */
	private boolean SaveConfig() {
		if(mConfigurationService.commit()) {
			PreferencesUtils.setVersions(djanah.getVersionName());
			PreferencesUtils.setAppDefaultValues();
		}
		else {
            Log.e(TAG, "Failed to commit() configuration");
		}
		return true;
	}
	
	/**
	 * Returns true only if DOM parsing and UpdateConfig both finish without exception.
	 */
	private boolean ParseDoc(InputStream inStream) {
		boolean b_result = false;
		
		try {
			DocumentBuilder docBuilder =
			DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Log.v(TAG,"input text to parse:"+inStream);
			Document doc = docBuilder.parse(inStream);
			ProXMLHandler docBuild = new ProXMLHandler(doc);
			UpdateConfig(docBuild);
			b_result = true;
		
		}
		catch (Exception ex) {
			Log.e(TAG, "ParseDoc  failed ", ex);
		}
		
		return b_result;
	}

	// Masks the password parameter of a request URL before it is logged
	private static String hidePassword(String url) {
		if (url == null) {
			return null;
		}
		// The greedy pattern spans from the first password= to the last &mac=, e.g.
		// login=u&password=p%26x&mac=%22m%22 becomes login=u&password=***&mac=%22m%22; URLs
		// without both parts are returned unchanged.
		return url.replaceAll("password=.*&mac=", "password=***&mac=");
	}

    /**
     * Replaces each of the five characters " ' & < > with its HTML entity and copies all other
     * characters, e.g. a<b becomes a&lt;b; a null argument throws NullPointerException.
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
