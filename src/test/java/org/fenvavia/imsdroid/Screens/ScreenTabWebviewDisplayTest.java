/*
 * Signs in, opens the settings from the tab bar and clicks the preference keyed faq_preference in
 * the settings list. It then checks that the WebView of the screen that opens loads the FAQ page
 * with the account's hashTemp.
 */
package org.fenvavia.imsdroid.Screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.ListView;

import fr.drasatra.djanah.AppRule;
import fr.drasatra.djanah.AppRunner;
import fr.drasatra.djanah.R;
import fr.drasatra.engine.Engine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.ServiceStandIn;

/** The web pages opened from the settings (ScreenTabWebviewDisplay): the FAQ. */
@RunWith(AppRunner.class)
public class ScreenTabWebviewDisplayTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void faqOfTheSettingsOpensTheFaqPage() {
        final Activity tab = (Activity) app.signIn("alice", "Alice2024pw");
        tab.findViewById(R.id.settings_icon_container).performClick();
        // The settings screen is awaited through app.top() rather than awaitScreen; the lambda
        // gives null, so await keeps polling until that screen is on top.
        final ScreenPreferencesFragmentV3 settings = app.await(() -> app.top() instanceof ScreenPreferencesFragmentV3 ? (ScreenPreferencesFragmentV3) app.top() : null);
        // The preferences are shown by a PreferenceFragment placed in android.R.id.content, and
        // its ListView holds one adapter item per row.
        final ListView list = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items that are not a Preference are skipped by the instanceof check before the key
            // is read.
            if (list.getAdapter().getItem(i) instanceof Preference && "faq_preference".equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }

        final ScreenTabWebviewDisplay faq = app.await(() -> app.top() instanceof ScreenTabWebviewDisplay ? (ScreenTabWebviewDisplay) app.top() : null);
        final WebView page = faq.findViewById(R.id.activity_screen_tab_webview);
        // Same URL form as the messaging page, with faq.php as the inner page.
        assertEquals(((Engine) Engine.getInstance()).getScreenService().getWebViewHome() + "&page=client/faq.php%3FhashTemp%3D"
                + ServiceStandIn.start().account("alice").hashTemp, app.await(() -> shadowOf(page).getLastLoadedUrl()));
    }
}
