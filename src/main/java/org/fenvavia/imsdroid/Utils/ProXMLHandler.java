/*
 * Reads account and option settings from a parsed XML DOM into string fields, taking the text of
 * the first element with each tag name. The constructor first reads the five mandatory tags
 * (display name, SIP number, domain, proxy, port) in that order and throws at the first one
 * getvalue reports as failed, so no partly read instance is returned. It then reads the optional
 * tags, whose absence leaves the matching field null. Callers read the results through the
 * getters: getImpu builds a SIP URI from two fields and getThemeName filters against the known
 * theme list.
 */
package org.fenvavia.imsdroid.Utils;

import android.util.Log;

import org.fenvavia.ngn.utils.PreferencesUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Vérifie la validé des infos d'un fichier xml 
 * 
 */
public class ProXMLHandler{
    private static final String TAG = ProXMLHandler.class.getCanonicalName();

    /**
     * TAG_DISPLAY_NAME, TAG_SIP_NUMBER, TAG_DOMAINE, TAG_PROXY and TAG_PORT name the mandatory
     * elements; every other constant names an optional one.
     */
    public static final String TAG_DISPLAY_NAME = "displayName";
    public static final String TAG_SIP_NUMBER = "sipNumber";
    public static final String TAG_PWD = "password";
    public static final String TAG_DOMAINE = "domaine";
    public static final String TAG_PROXY = "proxy";
    public static final String TAG_PORT = "port";
    public static final String TAG_SU = "superUtilisateur";
    public static final String TAG_THEME_NAME = "THEME_NAME";
    public static final String TAG_SENDTEXT = "sendText";
    public static final String TAG_NETWORK_TRANSPORT = "NETWORK_TRANSPORT";
    public static final String TAG_OUTGOINGCALL = "outgoingCall";
    public static final String TAG_AEC = "GENERAL_AEC";
    public static final String TAG_HASHTEMP = "hashTemp";
    public static final String TAG_MAIL = "mail";
    public static final String TAG_EMERGENCY_NUM = "EMERGENCY_NUM";
    public static final String TAG_SIP_SECURE= "SIP_SECURE";
    public static final String TAG_NETWORK_QUALITY = "NETWORK_QUALITY";
    public static final String TAG_CALL_MONITORING = "callMonitoring";
    public static final String TAG_HARDWARE_ENCODING = "HARDWARE_ENCODING";
    public static final String TAG_SERVICE_API = "serviceApi";
    public static final String TAG_PREPAID = "PREPAID";
    public static final String TAG_API_REST = "apiRest";
    //Fields
    String displayName =null;
    /**
     * Each field holds the raw text of its element, or null when the element was absent, empty or
     * not read. No value is trimmed, converted or checked here.
     */
    String sipNumber =null;
    String pwd =null;
    String domaine =null;
    String proxy =null;
    String port =null;
    String su =null;
    String themeName =null;
    String sendText = null;
    String networkTransport = null;
    String outgoingCall = null;
    String hashTemp = null;
    String email = null;
    String emergencyNum = null;
    String sipsecure = null;

    String networkQuality = null;
    String callMonitoring = null;
    String hardwareEncoding = null;
    String serviceAPI = null;
    String prepaid = null;
    String restAPI = null;

    // method
    private boolean getvalue(Document p_dom, String p_tag) {
        // Returns true for a mandatory tag only when its element exists and has a first child to
        // read. An optional tag always returns true, and any other tag returns false.
        // getElementsByTagName searches the whole document, so when an element is duplicated only
        // the first in document order counts.
        Log.d(TAG, "getvalue [" + p_tag + "]");
        Boolean result = false; // retour
        Boolean valid = true;
        if( p_tag == TAG_DISPLAY_NAME || p_tag == TAG_SIP_NUMBER || p_tag == TAG_DOMAINE || p_tag == TAG_PROXY || p_tag == TAG_PORT )
        {
            try {
                // A missing element makes item(0) null, and an empty element such as <port/> has
                // no first child. Either way the next line throws, the catch below logs it, and
                // result stays false.
                Element loc_domElement =(Element) p_dom.getElementsByTagName(p_tag).item(0);
                // The first child's node value is its text, so <port>5060</port> yields "5060". If
                // that child is a nested element instead, the value is null but the read still
                // counts as valid.
                String value = loc_domElement.getFirstChild().getNodeValue();
                Log.d(TAG, "entry[" + p_tag + "] value[" + value + "]");
                switch(p_tag)
                {
                    case TAG_DISPLAY_NAME:
                        displayName = value;
                        // valid is never changed from true, so result becomes true only by
                        // reaching one of these cases.
                        result = valid;
                        break;
                    case TAG_SIP_NUMBER:
                        sipNumber = value;
                        result = valid;
                        break;
                    case TAG_DOMAINE:
                        domaine = value;
                        result = valid;
                        break;
                    case TAG_PROXY:
                        proxy = value;
                        result = valid;
                        break;
                    case TAG_PORT:
                        port = value;
                        result = valid;
                        break;
                    default:
                        Log.e(TAG, "getvalue  failed unknown fields[" + p_tag + "] ");
                }
            } catch (Exception e) {
                //pas de parametres donc ne rien faire
                Log.e(TAG, "ProXMLHandler Mandatory fields [" + p_tag + "] failed :" + e.getMessage());
            }
        }
        else if( p_tag == TAG_THEME_NAME || p_tag == TAG_AEC || p_tag == TAG_NETWORK_TRANSPORT || p_tag == TAG_OUTGOINGCALL|| p_tag == TAG_SENDTEXT|| p_tag == TAG_HASHTEMP || p_tag == TAG_MAIL || p_tag == TAG_EMERGENCY_NUM||
                p_tag == TAG_SIP_SECURE || p_tag == TAG_NETWORK_QUALITY || p_tag == TAG_CALL_MONITORING || p_tag == TAG_HARDWARE_ENCODING || p_tag == TAG_SU || p_tag == TAG_SERVICE_API ||p_tag == TAG_PWD||p_tag == TAG_PREPAID|| p_tag == TAG_API_REST)
        {
            try {
                Element loc_domElement =(Element) p_dom.getElementsByTagName(p_tag).item(0);
                String value = loc_domElement.getFirstChild().getNodeValue();
                // credentials are not written to the log
                Log.d(TAG, "entry[" + p_tag + "] value[" + ((p_tag == TAG_PWD || p_tag == TAG_HASHTEMP) ? "***" : value) + "]");
                switch(p_tag)
                {
                    case TAG_THEME_NAME:
                        themeName = value;
                        break;
                    case TAG_NETWORK_TRANSPORT:
                        networkTransport = value;
                        break;
                    case TAG_OUTGOINGCALL:
                        outgoingCall = value;
                        break;
                    case TAG_SENDTEXT:
                        sendText = value;
                        break;
                    case TAG_HASHTEMP:
                        hashTemp = value;
                        break;
                    case TAG_MAIL:
                        email = value;
                        break;
                    case TAG_EMERGENCY_NUM:
                        emergencyNum = value;
                        break;
                    case TAG_SIP_SECURE:
                        sipsecure = value;
                        break;
                    case TAG_NETWORK_QUALITY:
                        networkQuality = value;
                        break;
                    case TAG_CALL_MONITORING:
                        callMonitoring = value;
                        break;
                    case TAG_HARDWARE_ENCODING:
                        hardwareEncoding = value;
                        break;
                    case TAG_SU:
                        su = value;
                        break;
                    case TAG_SERVICE_API:
                        serviceAPI = value;
                        break;
                    case TAG_API_REST:
                        restAPI = value;
                        break;
                    case TAG_PREPAID:
                        prepaid = value;
                        break;
                    case TAG_PWD:
                        pwd = value;
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                //pas de parametres donc ne rien faire
                Log.e(TAG, "ProXMLHandler Not mandatory fields[" + p_tag + "] failed :" + e.getMessage());
            }
            // Set outside the try, so an optional tag reports success even when its element was
            // missing or empty.
            result = valid;
        }
        return result;
    }
    


    //contructor
    public ProXMLHandler(Document p_dom) throws Exception {
        // The order of these checks decides which tag name appears in the exception when several
        // mandatory elements are missing.
        try {
            if (!getvalue(p_dom, TAG_DISPLAY_NAME))
                throw new Exception("Invalid fields " + TAG_DISPLAY_NAME);
            if (!getvalue(p_dom, TAG_SIP_NUMBER))
                throw new Exception("Invalid fields " + TAG_SIP_NUMBER);
            if (!getvalue(p_dom, TAG_DOMAINE))
                throw new Exception("Invalid fields " + TAG_DOMAINE);
            if (!getvalue(p_dom, TAG_PROXY))
                throw new Exception("Invalid fields " + TAG_PROXY);
            if (!getvalue(p_dom, TAG_PORT))
                throw new Exception("Invalid fields " + TAG_PORT);
        } catch (Exception e) {
            Log.e(TAG, "ProXMLHandler  failed " + e.getMessage());
            // Rethrown after logging, so the caller receives the same exception and no instance.
            throw e;
        }

        // These reads cannot abort construction, because getvalue catches every failure for
        // optional tags.
        getvalue(p_dom, TAG_THEME_NAME);
        getvalue(p_dom, TAG_AEC);
        getvalue(p_dom, TAG_NETWORK_TRANSPORT);
        getvalue(p_dom, TAG_OUTGOINGCALL);
        getvalue(p_dom, TAG_SENDTEXT);
        getvalue(p_dom, TAG_HASHTEMP);
        getvalue(p_dom, TAG_MAIL);
        getvalue(p_dom, TAG_EMERGENCY_NUM);
        getvalue(p_dom, TAG_SIP_SECURE);
        getvalue(p_dom, TAG_NETWORK_QUALITY);
        getvalue(p_dom, TAG_CALL_MONITORING);
        getvalue(p_dom, TAG_HARDWARE_ENCODING);
        getvalue(p_dom, TAG_SU);
        getvalue(p_dom, TAG_SERVICE_API);
        getvalue(p_dom, TAG_PWD);
        getvalue(p_dom, TAG_PREPAID);
        getvalue(p_dom, TAG_API_REST);
        Log.d(TAG, "Parse result"
                + " " + TAG_DISPLAY_NAME + "[" + displayName + "]"
                + " " + TAG_SIP_NUMBER + "[" + sipNumber + "]"
                + " " + TAG_DOMAINE + "[" + domaine + "]"
                + " " + TAG_PROXY + "[" + proxy + ":" + port + "]");
    }

    //getter
    // for mandatory
    public String getDisplayName() {
        return displayName;
    }
    /**
     * Returns the raw SIP number, with no scheme or domain.
     */
    public String getImpi() {
        return sipNumber;
    }
    public String getSu() {return su;}
    public String getImpu() {
        // Joins the two mandatory fields, so a sipNumber of 1001 gives sip:1001@ followed by the
        // domaine text.
        return "sip:" + sipNumber + "@" + domaine;
    }
    /**
     * The password is read as an optional tag, so this is null when its element is missing or
     * empty.
     */
    public String getPassword() {return pwd;}
    public String getDomaine() {return domaine;}
    public String getProxy() {return proxy;}
    public String getPort() {return port;}
    public String getNetworkTransport() {return  networkTransport;}
    public String getOutgoingCall() {return  outgoingCall;}
    // for not mandatory
    public String getThemeName() {
        // Returns the name only when it exactly matches, case included, an entry of
        // PreferencesUtils.getThemesNames(). An unknown or absent name yields null.
        if(themeName != null){
            for (String s : PreferencesUtils.getThemesNames()) {
                if (themeName.equals(s)) {
                    return themeName;
                }
            }
        }
        return null;
    }
    /**
     * These getters return the raw element text or null. Flag-like values such as sendText or
     * sipsecure are not converted to booleans here.
     */
    public String getSendText() {return sendText;}
    public String getHashTemp() {return hashTemp;}
    public String getEmail() {return email;}
    public String getEmergencyNum() {return emergencyNum;}
    public String getSipSecure() {return sipsecure;}
    public String getNetworkQuality() {return networkQuality;}
    public String getCallMonitoring() {return callMonitoring;}
    public String getHardwareEncoding() {return hardwareEncoding;}
    public String getServiceAPI() {return serviceAPI;}
    public String getPrepaid() {return prepaid;}
    public String getRestAPI() {return restAPI;}



}
