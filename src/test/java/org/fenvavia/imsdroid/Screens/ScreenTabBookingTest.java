package org.fenvavia.imsdroid.Screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import fr.drasatra.djanah.AppRule;
import fr.drasatra.djanah.AppRunner;
import fr.drasatra.djanah.R;
import fr.drasatra.engine.Engine;

import java.util.concurrent.atomic.AtomicReference;

import org.fenvavia.tinyWRAP.FarEnd;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

import standin.ServiceStandIn;

/** The booking tab: its page, the file the page asks for, and the djanah:// links in it. */
@RunWith(AppRunner.class)
public class ScreenTabBookingTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void bookingPageLoadsAndGetsTheFileThePhonePicks() {
        final WebView page = openBooking();
        assertEquals(((Engine) Engine.getInstance()).getScreenService().getWebViewHome() + "&page=reservations/reservations.php%3FhashTemp%3D"
                        + ServiceStandIn.start().account("bob").hashTemp + "%26service%3Dreservations%26template%3Dwebview",
                app.await(() -> shadowOf(page).getLastLoadedUrl()));

        // the page's file field: the phone's chooser opens, the user picks a file, and the result goes
        // back to the screen that asked (Main, an ActivityGroup, hands it to the screen)
        final AtomicReference<Uri[]> given = new AtomicReference<>();
        // Calls the chrome client's file chooser as the page would, with a callback that records
        // the Uris the app hands back.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, given::set, null);
        // The chooser is started for a result from Main, so it is read from Main's started
        // activities; the intent it wraps is the ACTION_GET_CONTENT one.
        final ShadowActivity.IntentForResult chooser = shadowOf(app.main()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        final Uri file = Uri.parse("content://media/external/file/12");
        ((ScreenTabBooking) app.screen()).onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(file));

        assertArrayEquals(new Uri[]{file}, given.get());
    }

    @Test
    public void djanahLinkOfThePageCallsItsNumber() {
        final WebView page = openBooking();

        // Returning true means the web view doesn't load the link itself; the app dials the number
        // in it instead.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "djanah://num=0155555555"));

        // The call is placed asynchronously, so its URI is awaited and must contain the number.
        assertTrue(app.await(() -> FarEnd.getCallUri()).contains("0155555555"));
    }

    private WebView openBooking() {
        final Activity tab = (Activity) app.signIn("bob", "Bobby2024pw");
        tab.findViewById(R.id.booking_icon_container).performClick();
        return app.awaitScreen(ScreenTabBooking.class).findViewById(R.id.activity_screen_tab_messaging_webview);
    }
}
