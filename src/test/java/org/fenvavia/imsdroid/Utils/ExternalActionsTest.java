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

import org.fenvavia.imsdroid.Screens.ScreenAV;
import org.fenvavia.imsdroid.Screens.ScreenTabBooking;
import org.fenvavia.tinyWRAP.FarEnd;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.ServiceStandIn;

/** The app's links (djanah://...) tapped in the booking page, as its WebView hands them to the app. */
@RunWith(AppRunner.class)
public class ExternalActionsTest {
    @Rule
    public final AppRule app = new AppRule();

    private WebView page;

    /**
     * Runs before every test: signs in, opens the booking tab through its icon and keeps the tab's
     * WebView for tap().
     */
    @Before
    public void openBookingPage() {
        app.signIn("bob", "Bobby2024pw");
        ((Activity) app.screen()).findViewById(R.id.booking_icon_container).performClick();
        page = app.awaitScreen(ScreenTabBooking.class).findViewById(R.id.activity_screen_tab_messaging_webview);
    }

    private void tap(String link) {
        // Calls the client's shouldOverrideUrlLoading directly with the link; its return value is
        // not checked.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
        app.idle();
    }

    @Test
    public void callLinkPlacesTheCall() {
        tap("djanah://num=33100001");

        app.awaitScreen(ScreenAV.class);
        app.await(() -> FarEnd.getCallUri() != null);
        // The URI doubles as the failure message, so a mismatch shows what was dialled.
        assertTrue(FarEnd.getCallUri(), FarEnd.getCallUri().contains("33100001"));
    }

    @Test
    public void callLinkWithAnEmptyParameterStillPlacesTheCall() {
        // The trailing "screen=" parameter has an empty value, and the call must still reach
        // ScreenAV.
        tap("djanah://num=33100001&screen=");

        app.awaitScreen(ScreenAV.class);
        app.await(() -> FarEnd.getCallUri() != null);
    }

    @Test
    public void invitationLinkSignsInTheInvitedAccount() {
        tap("djanah://hash=inv-alice-5d1c");

        // the app signs in again with the invited account, then shows the tab it was on
        app.await(() -> FarEnd.getRegisteredUri() != null && FarEnd.getRegisteredUri().contains("33100001"));
        app.awaitScreen(ScreenTabBooking.class);
    }

    @Test
    public void runModeLinkSignsInAgainOnTheChosenServers() {
        // The request count is taken before the tap, so only requests sent afterwards are
        // searched.
        final int before = ServiceStandIn.start().requests.size();

        tap("djanah://runMode=pre-prod");

        // Taking the subList from that index leaves out requests from the sign-in in
        // openBookingPage.
        app.await(() -> ServiceStandIn.start().requests.subList(before, ServiceStandIn.start().requests.size())
                .contains("POST accountapi.service.example:444/provisioning/identsecure.php"));
        app.await(() -> FarEnd.getRegisteredUri() != null && app.screen() instanceof ScreenTabBooking);
    }

    @Test
    public void configurationLinkSetsTheSetting() {
        tap("djanah://setConfig=GENERAL_INTERCEPT_OUTGOING_CALLS&configValue=false");

        // The default is true, so reading false proves the link wrote the setting.
        assertEquals(false, Engine.getInstance().getConfigurationService().getBoolean("GENERAL_INTERCEPT_OUTGOING_CALLS.", true));

        // an encoded & stays in its value
        tap("djanah://setConfig=IVES_EMAIL&configValue=sourds%26malentendants%40asso.example");

        // %26 and %40 arrive decoded as & and @, and the value is not cut at the decoded &.
        assertEquals("sourds&malentendants@asso.example", Engine.getInstance().getConfigurationService().getString("IVES_EMAIL.", ""));
    }
}
