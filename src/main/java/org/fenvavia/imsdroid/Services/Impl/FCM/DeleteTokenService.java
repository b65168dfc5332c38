package org.fenvavia.imsdroid.Services.Impl.FCM;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import fr.drasatra.engine.Engine;

import org.fenvavia.ngn.services.INgnConfigurationService;

/**
 * An {@link IntentService} subclass that deletes the Firebase instance id
 * and clears the stored token on a separate handler thread.
 */
public class DeleteTokenService extends IntentService {

    private static final String TAG = DeleteTokenService.class.getCanonicalName();
    private INgnConfigurationService mConfigurationService;

    /**
     * The configuration service is captured once here. If Engine does not exist yet, it stays null
     * and both token helpers do nothing.
     */
    public DeleteTokenService() {
        super("DeleteTokenService");
        if(Engine.getInstance() != null) {
            this.mConfigurationService = ((Engine) Engine.getInstance()).getConfigurationService();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onHandleIntent runs on a worker thread, so the blocking deleteInstanceId call is allowed
        // here. The stored token is cleared only after the deletion returns; if it throws, the
        // saved token is kept.
        try {
            getTokenFromPrefs();
            FirebaseInstanceId.getInstance().deleteInstanceId();
            saveToken("");
        } catch (Exception e) {
            Log.e(TAG, "onHandleIntent exception: " + e.getMessage());
        }
    }


    /**
     * Get token from shared prefs.
     *
     * @return Token, or null if no configuration service is available.
     */
    private String getTokenFromPrefs() {
        String result =null;
        if(this.mConfigurationService != null) {
            result = this.mConfigurationService.getString("IVES_FCM_TOKEN", "");
        }
        return result;
    }

    /**
     * Save token into shared prefs.
     * <p>
     * To be available in the future.
     *
     * @param token Token to save.
     */
    private void saveToken(String token) {

        if(this.mConfigurationService != null) {
            this.mConfigurationService.putString("IVES_FCM_TOKEN", token,true);
        }
    }
}
