package org.fenvavia.imsdroid.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import fr.drasatra.djanah.AppRule;
import fr.drasatra.djanah.AppRunner;
import fr.drasatra.djanah.R;
import fr.drasatra.engine.Engine;

import org.fenvavia.imsdroid.Screens.ScreenTabBooking;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.ServiceStandIn;

/** Session token renewal: a web page's probe refused for an expired hashTemp. */
@RunWith(AppRunner.class)
public class HashTempRenewalTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void refusedBookingProbeRenewsTheHashTempAndTheProbeGoesThrough() {
        final Activity tab = (Activity) app.signIn("bob", "Bobby2024pw");
        final INgnConfigurationService config = Engine.getInstance().getConfigurationService();
        // the contacts sync, which renews too, has had its answer; its next request is a minute away
        app.await(() -> !"0".equals(config.getString("IVES_DJANAH_CONTACTS_VERSION.", "0")));
        final String expired = config.getString("IVES_HASHTEMP.", "");
        ServiceStandIn.start().expireHashTemp("bob");

        tab.findViewById(R.id.booking_icon_container).performClick();

        app.await(() -> !expired.equals(config.getString("IVES_HASHTEMP.", "")));
        assertEquals(ServiceStandIn.start().account("bob").hashTemp, config.getString("IVES_HASHTEMP.", ""));
        // the page that needed it then loads with the new one
        final WebView page = app.awaitScreen(ScreenTabBooking.class).findViewById(R.id.activity_screen_tab_messaging_webview);
        assertTrue(app.await(() -> shadowOf(page).getLastLoadedUrl()).contains("hashTemp%3D" + config.getString("IVES_HASHTEMP.", "")));
    }
}
