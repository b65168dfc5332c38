package fr.drasatra.djanah;

import android.app.Activity;
import android.app.KeyguardManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyguardManager;

/**
 * Stands in for the phone's answer to a request to dismiss the keyguard without a callback (the
 * incoming call screen, ScreenAV), which the system accepts and Robolectric's shadow rejects with a
 * NullPointerException: such a request asks for no answer. Registered in robolectric.properties.
 */
@Implements(KeyguardManager.class)
public class ShadowKeyguardDismiss extends ShadowKeyguardManager {

    @Implementation
    @Override
    protected void requestDismissKeyguard(Activity activity, KeyguardManager.KeyguardDismissCallback callback) {
        if (callback != null) {
            super.requestDismissKeyguard(activity, callback);
        }
    }
}
