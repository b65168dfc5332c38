/*
 * Signs in, then checks the dialer's status banner twice. First it must show the registration text
 * on green, with the call button enabled. Then the active network is made a disconnected Wi-Fi
 * link and the connectivity broadcast is sent, after which the banner must show the
 * service-unavailable text on red, the call button must be disabled and no call may be placed.
 */
package org.fenvavia.imsdroid.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import fr.drasatra.djanah.AppRule;
import fr.drasatra.djanah.AppRunner;
import fr.drasatra.djanah.R;

import org.fenvavia.tinyWRAP.FarEnd;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The dialer's banner: the state of the connection to the calling service. */
@RunWith(AppRunner.class)
public class ScreenTabDialerTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void bannerShowsTheRegistrationThenTheServiceUnavailableWhenTheNetworkGoes() {
        // signIn returns the screen shown once signed in, so this cast holds only while that first
        // screen is the dialer.
        final ScreenTabDialer dialer = (ScreenTabDialer) app.signIn("alice", "Alice2024pw");
        final TextView banner = dialer.findViewById(R.id.dialer_textview_status);
        final View call = dialer.findViewById(R.id.body_call_btn);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(dialer.getString(R.string.sip_register), banner.getText().toString());
        assertEquals(dialer.getColor(R.color.green), ((ColorDrawable) banner.getBackground()).getColor());
        assertTrue(call.isEnabled());

        final ConnectivityManager connectivity = (ConnectivityManager) app.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow only changes what getActiveNetworkInfo returns; the CONNECTIVITY_ACTION
        // broadcast sent next is what tells the app's listeners.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // The banner may change only after the broadcast is handled, so the test polls for the
        // text before it checks colour and button.
        app.await(() -> dialer.getString(R.string.communication_service_unavailable).equals(banner.getText().toString()));
        assertEquals(dialer.getColor(R.color.red), ((ColorDrawable) banner.getBackground()).getColor());
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertFalse(call.isEnabled());
        // A digit is dialled first so the number is not empty; a null call URI then shows that the
        // disabled button stopped the call.
        dialer.findViewById(R.id.keypad_btn_5).performClick();
        call.performClick();
        assertNull(FarEnd.getCallUri());
    }
}
