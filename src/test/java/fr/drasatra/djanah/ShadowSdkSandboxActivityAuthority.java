package fr.drasatra.djanah;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the phone's answer to "is this an SDK sandbox activity?", which Robolectric's
 * package manager does not give: no app activity is one. Without it, LocalActivityManager (Main's
 * ActivityGroup) cannot start the screens it hosts. Registered in robolectric.properties.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
