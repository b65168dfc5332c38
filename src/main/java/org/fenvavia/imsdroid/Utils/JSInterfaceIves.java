/*
 * Exposes two methods, each marked @JavascriptInterface so a WebView page can call it. One stores
 * any configuration key through PreferencesUtils and returns whether that succeeded; the other
 * stores the caller display name in the configuration service.
 */
package org.fenvavia.imsdroid.Utils;

import android.util.Log;
import android.webkit.JavascriptInterface;

import fr.drasatra.engine.Engine;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnExtCmdService;
import org.fenvavia.ngn.services.impl.NgnExtCmdService;
import org.fenvavia.ngn.utils.PreferencesUtils;

public class JSInterfaceIves {
    private static String TAG = JSInterfaceIves.class.getCanonicalName();

    private final INgnExtCmdService mExtCmdService;
    private final INgnConfigurationService mConfigurationService;

    public JSInterfaceIves() {
        mExtCmdService = ((Engine)Engine.getInstance()).getExtCmdService();
        mConfigurationService = ((Engine)Engine.getInstance()).getConfigurationService();
    }

    @JavascriptInterface
    public boolean setConfig(String p_ExtCmdCfgKey, String p_ExtCmdCfgValue) {
        Log.d(TAG, "Clef = " + p_ExtCmdCfgKey + " valeur = " + p_ExtCmdCfgValue.toString());

        NgnExtCmdService.eExtCmdStatus status = NgnExtCmdService.eExtCmdStatus.StatusFalse;

        // Only this boolean reaches the JavaScript caller; the status and query string built from
        // it are just logged.
        boolean setSuccess = PreferencesUtils.SetConfig(p_ExtCmdCfgKey, p_ExtCmdCfgValue);
        if(setSuccess) {
            status = NgnExtCmdService.eExtCmdStatus.StatusTrue;
        }

        final String queryString = String.format("%s=%s&status=%s", p_ExtCmdCfgKey, p_ExtCmdCfgValue, status.toString());
        Log.d(TAG, queryString);

        return setSuccess;
    }

    @JavascriptInterface
    public void setCallerId(String p_text) {
        Log.d(TAG, String.format("setCallerId p_text = %s", p_text));
        // Stored as given, with the commit flag set, under the identity display-name key.
        mConfigurationService.putString("IDENTITY_DISPLAY_NAME.", p_text, true);
    }
}
