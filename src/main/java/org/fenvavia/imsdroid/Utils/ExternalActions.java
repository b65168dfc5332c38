/*
 * Turns incoming Android intents and URI strings into remote-control commands for the calling app.
 * djanah links are rewritten into the https invitation page URL, https URLs are parsed for query
 * parameters, and tel URIs become outgoing calls. webaction is the central path: it splits the
 * query into name/value pairs and stores the outgoing URL, error URL, screen, media type and text
 * in the shared external-command service. It then acts on the collected values in a fixed order:
 * invitation hash, outgoing call, login, run mode, then remote configuration. GetConfig downloads
 * an XML document over HTTP, and the inner SAX handler writes each non-empty element's text as a
 * configuration entry.
 */
package org.fenvavia.imsdroid.Utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import fr.drasatra.djanah.Main;
import fr.drasatra.djanah.R;
import fr.drasatra.engine.Engine;
import fr.drasatra.screen.IScreenService;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.fenvavia.imsdroid.Screens.ScreenAV;
import org.fenvavia.imsdroid.Screens.ScreenLogin;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnExtCmdService;
import org.fenvavia.ngn.services.INgnNetworkService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.services.impl.NgnExtCmdService.eExtCmdMode;
import org.fenvavia.ngn.services.impl.NgnExtCmdService.eExtCmdStatus;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.fenvavia.ngn.utils.PreferencesUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ExternalActions{
	/**
	 * Scheme constants are compared with Intent.getScheme() in AnalyseIntent; SCHEME_HTTP holds
	 * "https", so an intent with a plain "http" scheme falls to the default case and is only
	 * logged.
	 */
	final String SCHEME_DJANAH="djanah";
	final String SCHEME_HTTP="https";
	final String SCHEME_TEL="tel";
	final String SCHEME_SL_SL="://";
	final String SCHEME_QUERY="?";

	
	final String HOST_DJANAH="www.videoapp.example";
	final String ACTION_INVITATION      = "/app_invitation.php";
	final String ACTION_START      = "/start.php";
	/**
	 * Query parameter names matched exactly (case-sensitive) by the switch in webaction; unlisted
	 * names are logged and ignored.
	 */
	final String QUERY_HASH         = "hash";
	final String QUERY_NUM          = "num";
	final String QUERY_CONF			= "conf";
	final String QUERY_OUTURL		= "outUrl";					// url appelé lorsqu'un appel entrant ou sortant est correctement lancé
	final String QUERY_LOGIN		= "login";
	final String QUERY_PASSWD		= "passwd";
	final String QUERY_ERRORURL		= "errorUrl";				// url appelé si ça ne va pas
	final String QUERY_RUNMODE		= "runMode";
	final String QUERY_WEBVIEW		= "webView";
	final String QUERY_SCREEN		= "screen";
	final String QUERY_MEDIATYPE	= "mediaType";
	final String QUERY_DISCONNECT	= "disconnect";
	final String QUERY_SETCONFIG	= "setConfig";
	final String QUERY_GETCONFIG	= "getConfig";
	final String QUERY_CONFIGVALUE	= "configValue";
	final String QUERY_SENDTEXT		= "sendText";
	final String QUERY_EXIT			= "exit";
	
	/**
	 * Compared case-insensitively with the runMode value; any other value selects production mode.
	 */
	final String RUN_IN_DEV			= "dev";					// external action runMode=dev
	final String RUN_IN_PRE_PROD	= "pre-prod";				// external action runMode=pre-prod
    
    private String TAG = ExternalActions.class.getCanonicalName();
    private Context mCtx;

    private final IScreenService mScreenService;
    private final INgnSipService mSipService;
    private final INgnExtCmdService mExtCmdService;
    private final INgnConfigurationService mConfigurationService;
    
    /**
     * Services are taken once from the Engine singleton, so Engine must already be initialized
     * when this object is built.
     */
    public ExternalActions(Context pCtx){
    	mCtx=pCtx;
    	mScreenService = ((Engine)Engine.getInstance()).getScreenService();
    	mSipService = ((Engine)Engine.getInstance()).getSipService();
    	mExtCmdService = ((Engine)Engine.getInstance()).getExtCmdService();
    	mConfigurationService = ((Engine)Engine.getInstance()).getConfigurationService();
    }
    
/**
 * Returns true only when webaction or InterceptCallOut reports that it handled something; intents
 * lacking either an action or a scheme are ignored.
 */
public boolean AnalyseIntent(Intent intent){
		
		String 	action = "";
        String 	scheme = "";
        String 	uri = "";
        boolean rtn=false;				// pas de traitement vers le webservice par défaut
       
        //Parcours des éléments se situant dans l'intent
                action=intent.getAction();
                scheme=intent.getScheme();
                uri=intent.getDataString();

		Log.d(TAG, "AnalyseIntent register[" + (mSipService.isRegistered() ? "true" : "false") +
								"]  action[" + action + "] scheme[" + scheme + "] ");
		
        if((action != null) && (scheme != null)){		//action externe
        	switch(scheme){
    			 case SCHEME_HTTP:
    				 rtn=webaction(uri);
    				 break;
    			 case SCHEME_DJANAH:							// app url link
    					Log.d(TAG, "replace " + SCHEME_DJANAH + SCHEME_SL_SL + 
    						" -> " + SCHEME_HTTP + SCHEME_SL_SL + HOST_DJANAH + ACTION_INVITATION + SCHEME_QUERY);
    				 rtn=webaction(uri.replace(SCHEME_DJANAH + SCHEME_SL_SL,
    						SCHEME_HTTP + SCHEME_SL_SL + HOST_DJANAH + ACTION_INVITATION + SCHEME_QUERY));
    				 break;
    			 case SCHEME_TEL:
    				 rtn=InterceptCallOut(uri);						// intercepte l'appel 
    				 break;
    			 default:
    				Log.d(TAG, "Unknown sheme" + scheme);
    				 break;
    		 }
        }
        return rtn;
	}

/**
 * Applies the same djanah rewrite without checking the scheme, so an https string passes through
 * unchanged because replace finds nothing to substitute.
 */
public boolean AnalyseUri(String p_uri){
	Log.d(TAG, "AnalyseUri");

	boolean rtn=false;				// pas de traitement par le webservice par defaut

	try {
		if((p_uri != null)){
				Log.d(TAG, "replace " + SCHEME_DJANAH + SCHEME_SL_SL + 
						" -> " + SCHEME_HTTP + SCHEME_SL_SL + HOST_DJANAH + ACTION_INVITATION + SCHEME_QUERY);
			rtn=webaction(p_uri.replace(SCHEME_DJANAH + SCHEME_SL_SL,
					SCHEME_HTTP + SCHEME_SL_SL + HOST_DJANAH + ACTION_INVITATION + SCHEME_QUERY));
			// Runs after webaction whatever its result; an exception from either call is logged
			// and false is returned.
			mScreenService.return2screen();
		}
	} catch (Exception e) {
		Log.e(TAG, "AnalyseUrl error :" + e.getMessage());
	}
	
		return rtn;
	}

	// Webaction pour gérer les commande de configuration distance

	private boolean webaction(String data) {
		Log.d(TAG, "webaction external command busy[" + mExtCmdService.isWebViewExecuteExtCmd() + "]");

		// Becomes true when a conference number comes with a hash, when a login/passwd pair is
		// given, or from the setConfig result; start, disconnect and exit return true directly.
		boolean rtn=false;	// par defaut on ne lance pas de requette vers le serveur web

		// While the web view is still executing a command, every new URL is refused without being
		// parsed.
		if (mExtCmdService.isWebViewExecuteExtCmd()) {		// busy processing Ext Cmd
			return false;
		}

		if ((data != null)) {
			try {

				// new URL throws for a malformed string or unknown protocol; the outer catch logs
				// it and the method returns false.
				URL url = new URL(data);
				String path = url.getPath();
				String query = url.getQuery();
				Log.d(TAG, "webaction protocol[" + url.getProtocol() + "] auth[" + url.getAuthority() + "] host[" + url.getHost() + ":" + url.getPort() +
						"] path[" + path + "] ref[" + url.getRef() + "]");

				if (path == null)
					return false;

				INgnNetworkService msNetwork = (NgnEngine.getInstance().getNetworkService());

				// The start page resets all command fields and returns true without reading the
				// query.
				if (path.equals(ACTION_START)) {			// start the application invite djanah
					Log.d(TAG, "webaction: Start djanah .");
					mExtCmdService.resetExtCmdFields(true);
					return true;
				} else {
					// Any other path, including the invitation page, is parsed only when no
					// outgoing-call hash is stored yet.
					mExtCmdService.resetExtCmdFields(true, false);
					Log.d(TAG, "webaction: Start djanah invitation ");
					// L'url d'invitation contient les paramètres de lancement :
					// 3 cas possible :
					//			* case 1 seul le num donc un appel sortant (hash à null, num non null)
					// 			* case 2 seul le hash donc un ivitation (hash non null, num à null)
					// 			* case 3 hash non null et num non null
					// Autres paramètres :
					// 		conf		numero de la conférence
					//		login et passwd
					//		outUrl		url appelé pour un appel sortant
					//		errorUrl	url appelé lorsqu'il y a une erreur lors d'un appel sortant
										
					// Pas de traitement si une invitation est déjà en cours
					if( (mExtCmdService.getExtCmdOutCallHash() == null || mExtCmdService.getExtCmdOutCallHash().equals(""))){
						// A URL with no query returns false before anything is parsed.
						if (query == null)
							return false;
						// l'intent est potentiellement une invitation
						String hash = null;
						String num = null;
						String conf = null;			
						String login=null;
						String passwd=null;
						String rmode=null;				// commande configuration par rapport au mode dev ou prod
						String setConfKey		=null;				// premiere partie de la commande : clé de la config
						String setConfValue		=null;				// deuxième partie de la commande : valeur de la configuration
						String extcmd=null;
						String[] firstParser=null;
						
				        	// Parsing du potentiel GET 
							try {
					        	// E.g. "num=123&conf=9" gives the tokens "num=123" and "conf=9".
					        	firstParser=query.split("&");					// découpe la chaine marequette en tokens sur les &
								for (int i=0;i<firstParser.length; i++)			// pour chacun des token on decompose en nom / valeur
								{
					                // The -1 limit keeps a trailing empty value, so "conf=" yields
					                // ["conf", ""]. A token with no '=' yields a one-element
					                // array.
					                String[] secondParser= firstParser[i].split("=", -1);		// dans chq token, separateur notre =
					                // On decode chaque valeur une fois découpée : un & ou un = encodé y reste
					                if (secondParser.length > 1) {
					                	try {
					                		secondParser[1] = URLDecoder.decode(secondParser[1], "UTF-8");
					                	} catch (Exception e) {
					                		Log.e(TAG, "Error decoding URL: " + e.getMessage());
					                	}
					                }
					                // A one-element token reaches the switch with length 1;
					                // disconnect and exit work that way, while keys that read
					                // index 1 throw, and the catch below ends parsing.
					                if (secondParser.length > 1 && secondParser[1].equals("") && !secondParser[0].equals(QUERY_DISCONNECT) && !secondParser[0].equals(QUERY_EXIT))
					                	continue;	// valeur vide : paramètre ignoré
					                // For keys kept in locals, a repeated name overwrites the
					                // earlier value; outUrl, errorUrl, screen, mediaType and
					                // sendText are pushed to the service as soon as they are read.
					                switch(secondParser[0]){
					                case QUERY_HASH:
					                		hash=secondParser[1];
					                        break;
					                case QUERY_NUM:
					                		num=secondParser[1];
					                		break;
					                case QUERY_CONF:
					                		conf=secondParser[1];
					                		break;
					                case QUERY_OUTURL:
					                	if (secondParser.length>1 && secondParser[1]!=null && !secondParser[1].equals("")){
					                		// The value is decoded a second time here, so a doubly
					                		// encoded value ends up fully decoded: "%2526" becomes
					                		// "%26" after URLDecoder and "&" after Uri.decode.
					                		mExtCmdService.setExtCmdOutUrl(Uri.decode(secondParser[1]));
					                	}
					                	break;
					                case QUERY_ERRORURL:
					                	if (secondParser.length>1 && secondParser[1]!=null && !secondParser[1].equals("")){
					                		mExtCmdService.setExtCmdErrorUrl(Uri.decode(secondParser[1]));
					                	}
					                	break;
					                case QUERY_LOGIN:
					                	login=Uri.decode(secondParser[1]);
					                	break;
					                case QUERY_PASSWD:
					                	passwd=Uri.decode(secondParser[1]);
					                	break;
					                case QUERY_WEBVIEW:
					                	extcmd=secondParser[1];
					                	break;
					                case QUERY_RUNMODE:
					                	rmode=secondParser[1];
					                	break;
					                case QUERY_SCREEN:
					                	if (secondParser[1]!=null && !secondParser[1].equals("")){
					                		mExtCmdService.setExtCmdScreen(secondParser[1]);
					                	}
					                	break;
					                case QUERY_MEDIATYPE:
					                	if (secondParser[1]!=null && !secondParser[1].equals("")){
											mExtCmdService.setExtCmdCallMediaType(NgnMediaType.String2NgnMediaType(secondParser[1]));
										}
					                	break;
					                // Returns at once, so parameters after it are never read and
					                // the hash, num, login and other values collected so far are
					                // not acted on.
					                case QUERY_DISCONNECT:
					                	mExtCmdService.resetExtCmdFields(true);
					                	mExtCmdService.setExtCmdStatus(eExtCmdStatus.StatusTrue);
					                	mSipService.unRegister();
					                	return true;
					                case QUERY_SETCONFIG:
					                	if (secondParser[1]!=null && !secondParser[1].equals("")){
											setConfKey=secondParser[1];
										}
					                	break;
					                case QUERY_CONFIGVALUE:
					                	if (secondParser[1]!=null && !secondParser[1].equals("")){
											setConfValue=secondParser[1];
										}
					                	break;
					                case QUERY_GETCONFIG:
					                	if (secondParser[1]!=null && !secondParser[1].equals("")){
					                		// Answers through the screen service. A stored value
					                		// "bar" for key "foo" sends
					                		// "getConfig=foo&configValue=bar"; a null lookup sends
					                		// the key with status=StatusFalse.
					                		String getConfValue=(PreferencesUtils.getConfig(secondParser[1]));
					                		if (getConfValue!=null){
					                			mScreenService.sendUrl2service(String.format("%s=%s&%s=%s"
					                					,QUERY_GETCONFIG,secondParser[1],QUERY_CONFIGVALUE,getConfValue));
					                		}else{
					                			mScreenService.sendUrl2service(String.format("%s=%s&%s=%s"
					                					,QUERY_GETCONFIG,secondParser[1],"status",eExtCmdStatus.StatusFalse));
					                		}
					                		
										}
					                	
					                	break;
					                case QUERY_SENDTEXT:
					                	if (secondParser[1]!=null && !secondParser[1].equals("")){
											mExtCmdService.setExtCmdSendText(Uri.decode(secondParser[1]));
											mExtCmdService.setExtCmdStatus(eExtCmdStatus.StatusTrue);
										}
					                	break;
					                // Ends the app through the main activity, which must be a Main
					                // instance; the rest of the query is not read.
					                case QUERY_EXIT:
					                	((Main)Engine.getInstance().getMainActivity())._exit();
					                	return true;
					                default :
					                	Log.e(TAG, "webaction ignore query :"+secondParser[0]);
					                }
								}

					        Log.d(TAG, "webaction: hash[" + hash + "] num[" + num + "] runMode[" + rmode + "]");      
		                       
			        // A hash switches the service to invitation mode. If already registered, the
			        // client unregisters and shows the login screen so sign-in is redone for the
			        // invitation.
			        if (hash != null) {			        	
			        	msNetwork.IsConnected();
			            mScreenService.refresh();
			            
						// handle an invite
			            mExtCmdService.setExtCmdOutCallHash(hash);
						mExtCmdService.setExtCmdMode(eExtCmdMode.ModeInvitation);
						
						if(mSipService.isRegistered()){
							Log.d(TAG, "webaction (register state) hash " + hash);
							// unregister from the registrar and re-show the "Login"
							mSipService.unRegister() ;
							mScreenService.show(ScreenLogin.class);
						} else {
							Log.d(TAG, "webaction (unregister state) hash " + hash);
						}
						// Traitement de la conférence
						if(conf != null){
							mExtCmdService.setExtCmdOutCallConf(conf);
							rtn=true;	// le numero de la conférence est renseigné
						}
			        }

					// outgoing call : traite toujours les appels par la clé num
					if (num != null){
						if(msNetwork.IsConnected()){ 
							if(mSipService.isRegistered()){
								Log.d(TAG, "webaction outgoing call " + num);
								if(!ScreenAV.makeCall(num)){
									Toast.makeText(mCtx, R.string.Decline, Toast.LENGTH_SHORT).show();
								}
							} else {
								Log.d(TAG, "webaction save outgoing call " + num);
								mExtCmdService.setExtCmdOutCallNum(num);		// on conserve le numero
							}
						}
					}
					
					// Traitement du login/passwd
					if (login != null && passwd != null){
						if(!msNetwork.IsConnected()){ 
							Toast.makeText(mCtx, R.string.no_wifi_network_and_3g_not_found_, Toast.LENGTH_SHORT).show();
						}else{
							mExtCmdService.setExtCmdLogin(login);
							mExtCmdService.setExtCmdPwd(passwd);
							if(mSipService.isRegistered()){
								Log.d(TAG, "webaction (register state) Login " + login);
								mSipService.unRegister();
							} else {
								Log.d(TAG, "webaction (unregister state) Login " + login);
							}
						}
						rtn=true;
					}
					
						
					// The chosen mode is set on the Engine and persisted under "IVES_RUN_MODE."
					// with the commit flag. E.g. "runMode=test" matches neither dev nor pre-prod
					// and selects prod.
					if (rmode != null){
						// Mise à jour des différents flags pour la configuration
						if(rmode.equalsIgnoreCase(RUN_IN_DEV)){
							
							 Engine.setRunMode(Engine.eRunningMode.RUN_IN_DEV); 							
							 mConfigurationService.putString("IVES_RUN_MODE.",Engine.eRunningMode.RUN_IN_DEV.toString(),true);		// true pour commit !
							 Log.d(TAG, "webaction runmode: dev.");						
						}else if(rmode.equalsIgnoreCase(RUN_IN_PRE_PROD)){
							 Engine.setRunMode(Engine.eRunningMode.RUN_IN_PRE_PROD);									
							 mConfigurationService.putString("IVES_RUN_MODE.",Engine.eRunningMode.RUN_IN_PRE_PROD.toString(),true);		
							 Log.d(TAG, "webaction runmode: pre prod.");									
						}else{
							Log.d(TAG, "webaction runmode: prod.");
							Engine.setRunMode(Engine.eRunningMode.RUN_IN_PROD);
							mConfigurationService.putString("IVES_RUN_MODE.",Engine.eRunningMode.RUN_IN_PROD.toString(),true);				
						}
										
						mScreenService.refresh();
						// sign in again, on the new mode's servers
						if(mSipService.isRegistered()){
							mSipService.unRegister() ;
							mScreenService.show(ScreenLogin.class);
						}
					}

					// Traitement des commandes de configuration distance
					if(setConfKey!=null && setConfValue!=null){
						eExtCmdStatus status;												
						boolean success=PreferencesUtils.SetConfig(setConfKey,setConfValue);
						if(success)	status=eExtCmdStatus.StatusTrue;
						else status=eExtCmdStatus.StatusFalse;
						// Trace le résultat de la configuration
						Log.d(TAG,String.format("%s=%s&%s=%s",QUERY_SETCONFIG,setConfKey,"status",status.toString()));
						rtn=success;
					}
					
							} catch (Exception e) {
						        // Any exception while parsing or acting ends processing, and the
						        // result set so far is returned.
						        Log.e(TAG, "Failed to parse url error:" + e.getMessage());
						    }
					} else {
						// A hash from an earlier invitation is still stored, so this URL is
						// ignored and false is returned.
						Log.d(TAG, "webaction already in invitation mode :" + mExtCmdService.getExtCmdOutCallHash());
					}
				}
			} catch (Exception ex){
				Log.e(TAG, "Failed to parse url error:" + ex.getMessage());
			}
		}
		return rtn;
	}

/**
 * Takes the text between the first and second ':' of the URI, e.g. "tel:123" gives "123", without
 * URL-decoding it.
 */
private boolean InterceptCallOut(String data){// Process any external call
	Log.d(TAG, "webaction InterceptCallOut [" + data + "]");

	// Returned as true whenever a non-empty number was found, whether or not a call was actually
	// placed or stored.
	boolean calledNumber=false;
	if(data != null){
		String num = data.split(":")[1];
		
		calledNumber = !NgnStringUtils.isNullOrEmpty(num);
		if(calledNumber){	 	
			if(num != null){
				// The screen service gets the first chance to handle the call as audio/video/text.
				// Only when it returns false is the call made directly or, if not registered, the
				// number saved.
				if(!mScreenService.callRequest(num,NgnMediaType.AudioVideoT140))
				{
					if(mSipService.isRegistered()){
						Log.d(TAG, "webaction outgoing call " + num);
						if(!ScreenAV.makeCall(num)){
							Toast.makeText(mCtx, R.string.Decline, Toast.LENGTH_SHORT).show();
						}
					} else {
						Log.d(TAG, "webaction save outgoing call " + num);
						mExtCmdService.setExtCmdOutCallNum(num);		// on conserve le numero
					}
				}

			}
		}
	}
	return calledNumber;
}

// récupération du paramétrage à partir d'un document XML
public boolean GetConfig(String url){
	// True only when the request succeeds with status 200 and the parser reports no errors; a null
	// URL or any exception gives false.
	Log.d(TAG, "GetConfig url[" + url + "]");
	boolean rtn=true;
	InputStream stream = null;
	HttpClient httpclient = null;
	
	if(url == null){
		return false;
	}
	// make Http Request, and parser response
	try {
		HttpGet httpget = new HttpGet(url);
	    httpclient = new DefaultHttpClient();         
	    // execute blocks the calling thread until the response arrives.
	    HttpResponse response = httpclient.execute(httpget);
	    HttpEntity entity = response.getEntity();          
	
	    // The stream is opened before the status check so that the finally block closes it on both
	    // paths.
	    stream = entity.getContent();
	    
		if(response.getStatusLine().getStatusCode() != 200)
			rtn=false;
		else {
			// Parsing runs inside the constructor, so configuration entries are already written
			// when getNbError is read.
			MySaxParser saxparser = new MySaxParser(stream);
			if(saxparser.getNbError() != 0)
				rtn=false;
		}
	}
	catch (Exception e) {
		e.printStackTrace();
		rtn=false;
    }
	finally {
		try {
			if(stream != null)
				stream.close();
		} catch (Exception e) {
			Log.d(TAG, "GetConfig close error" + e.getMessage());
		}
		// A new client is created per call, and its connection manager is shut down here to
		// release its connections.
		if(httpclient != null)
			httpclient.getConnectionManager().shutdown();
	}
	
	return(rtn);
}

/**
 * Inner, non-static handler that needs an enclosing ExternalActions for TAG. It treats the XML as
 * flat key/value pairs, and its error count rises once for a parse failure and once for each
 * rejected SetConfig.
 */
public class MySaxParser extends DefaultHandler {
	int mNbError=0;
	InputStream BookXml= null;
	String mKey;
	String mValue;
	
	
	public MySaxParser(InputStream bookXmlFileName ){
		BookXml = bookXmlFileName;
		parseDocument();
	}
	public int getNbError()	
		{return mNbError;}
	
	private void parseDocument(){
	//get a factory
	SAXParserFactory spf = SAXParserFactory.newInstance();
	try {
		// no external entities in the downloaded document
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		//get a new instance of parser
		SAXParser sp = spf.newSAXParser();
		//parse the file and also register this class for call backs
		sp.parse(BookXml, this);
		} catch(Exception e){
		mNbError++;
		Log.d(TAG,"XML parser error"+e.getMessage());
		}
	}


	//Event Handlers
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
	// Each start tag resets the value. In <config><a>1</a></config>, "a" is stored as 1; the key
	// is then cleared, so "config" and any parent text after a child are skipped.
	mKey=qName;
	mValue="";
	}
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Whitespace-only values are skipped; other values are trimmed before being stored.
		if(!mKey.equals("") && !mValue.trim().equals("")){
			boolean rtn;
			
			mValue = mValue.trim();
			Log.d(TAG, "XML key[" + mKey + "] value[" + mValue + "]");
		    
			rtn=PreferencesUtils.SetConfig(mKey,mValue);
			if(!rtn)
				mNbError++;
		}
		mKey="";
	}
	public void characters(char[] ch, int start, int length) throws SAXException {
		// The parser may deliver an element's text in several chunks, so chunks are appended; text
		// outside a current key is dropped.
		if(mKey.equals(""))
			return;
		mValue += new String(ch, start, length);
	}
}

}
