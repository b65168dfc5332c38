/*
 * Signs in, then starts ScreenWebView by class name from the application context. It checks that a
 * splash asset loads in one WebView and the web home, with the external command status, in the
 * other. Once the home reports full progress it must replace the splash, and it must still do so
 * in a new instance opened afterwards.
 */
package org.fenvavia.imsdroid.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import fr.drasatra.djanah.AppRule;
import fr.drasatra.djanah.AppRunner;
import fr.drasatra.djanah.R;
import fr.drasatra.engine.Engine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The web home screen, which no screen of the app shows: the system opens it by its manifest entry. */
@RunWith(AppRunner.class)
public class ScreenWebViewTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void openedByTheSystemItShowsTheWebHomeAfterItsSplash() throws Exception {
        app.signIn("alice", "Alice2024pw");

        ScreenWebView screen = open();
        final WebView splash = screen.findViewById(R.id.screen_webview_container_splash);
        final WebView home = screen.findViewById(R.id.screen_webview_container_home);
        assertEquals("file:///android_asset/www/Djanah/splashscreen.html", shadowOf(splash).getLastLoadedUrl());
        assertNotNull(app.app().getAssets().open("www/Djanah/splashscreen.html"));
        assertEquals(View.VISIBLE, splash.getVisibility());
        // The home URL is the web home followed by &status= and the current status of the external
        // command service.
        assertEquals(((Engine) Engine.getInstance()).getScreenService().getWebViewHome() + "&status=" + Engine.getInstance().getExtCmdService().getExtCmdStatus(), shadowOf(home).getLastLoadedUrl());

        // the home page has loaded: it replaces the splash, also when the system opens the screen again
        shadowOf(home).getWebChromeClient().onProgressChanged(home, 100);
        assertEquals(View.VISIBLE, home.getVisibility());
        assertEquals(View.GONE, splash.getVisibility());
        // open waits for a top screen other than the current one, so these checks run on a fresh
        // instance.
        screen = open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.screen_webview_container_home).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.screen_webview_container_splash).getVisibility());
    }

    private ScreenWebView open() {
        final ScreenWebView before = app.top() instanceof ScreenWebView ? (ScreenWebView) app.top() : null;
        // Starting from the application context, not from an activity, needs
        // FLAG_ACTIVITY_NEW_TASK.
        app.app().startActivity(new Intent().setClassName(app.app(), ScreenWebView.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return app.await(() -> app.top() instanceof ScreenWebView && app.top() != before ? (ScreenWebView) app.top() : null);
    }
}
