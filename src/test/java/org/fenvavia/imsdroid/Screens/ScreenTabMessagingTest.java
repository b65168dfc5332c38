/*
 * Signs in, opens the videomail tab from the tab bar and checks the URL its WebView last loaded.
 * That URL is either the web home with a page parameter carrying the account's current hashTemp,
 * the same page with a renewed hashTemp once the old one has expired, or a bundled error page when
 * no network is active.
 */
package org.fenvavia.imsdroid.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import fr.drasatra.djanah.AppRule;
import fr.drasatra.djanah.AppRunner;
import fr.drasatra.djanah.R;
import fr.drasatra.engine.Engine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.ServiceStandIn;

/** The messaging (videomail) tab: its page once the probe has answered, the error page otherwise. */
@RunWith(AppRunner.class)
public class ScreenTabMessagingTest {
    /**
     * An asset URL; the last test also opens the asset, so a missing file fails there.
     */
    static final String ERROR_PAGE = "file:///android_asset/www/Common/error.html";

    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void messagingTabLoadsTheVideomailPageOfTheAccount() {
        final WebView page = openMessaging((Activity) app.signIn("alice", "Alice2024pw"));

        // Polls until the WebView has loaded a URL, then returns it.
        final String url = app.await(() -> shadowOf(page).getLastLoadedUrl());
        // %3F and %3D are the encoded ? and =, since the inner page and its own query travel as
        // one value of the page parameter.
        assertEquals(((Engine) Engine.getInstance()).getScreenService().getWebViewHome() + "&page=client/messagerie.php%3FhashTemp%3D"
                + ServiceStandIn.start().account("alice").hashTemp, url);
    }

    @Test
    public void expiredHashTempIsRenewedAndThePageLoadsWithTheNewOne() {
        final Activity tab = (Activity) app.signIn("alice", "Alice2024pw");
        // the contacts sync, which renews too, has had its answer
        app.await(() -> !"0".equals(Engine.getInstance().getConfigurationService().getString("IVES_DJANAH_CONTACTS_VERSION.", "0")));
        final ServiceStandIn.Account alice = ServiceStandIn.start().account("alice");
        final String expired = alice.hashTemp;
        ServiceStandIn.start().expireHashTemp("alice");

        final WebView page = openMessaging(tab);

        // Both must hold: the account's hashTemp has changed, and the loaded URL ends with the new
        // one; String.valueOf covers a page not yet loaded.
        app.await(() -> !expired.equals(alice.hashTemp) && String.valueOf(shadowOf(page).getLastLoadedUrl()).endsWith("hashTemp%3D" + alice.hashTemp));
    }

    @Test
    public void withoutNetworkTheErrorPageIsShown() throws Exception {
        final ConnectivityManager connectivity = (ConnectivityManager) app.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        final Activity tab = (Activity) app.signIn("alice", "Alice2024pw");
        // Set after sign-in, so only the tab opened next finds no active network.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        final WebView page = openMessaging(tab);

        assertEquals(ERROR_PAGE, app.await(() -> shadowOf(page).getLastLoadedUrl()));
        assertNotNull(app.app().getAssets().open("www/Common/error.html"));
    }

    private WebView openMessaging(Activity tab) {
        tab.findViewById(R.id.videomail_icon_container).performClick();
        return app.awaitScreen(ScreenTabMessaging.class).findViewById(R.id.activity_screen_tab_messaging_webview);
    }
}
