/*
 * Sets up a phone with Bluetooth enabled, one paired device and the connect permission granted. It
 * then places a call from the dialer, which the far end answers by itself. While the call is on
 * ScreenAV, the test reports the headset's SCO audio link as connected and waits for AudioManager
 * to show SCO on. Once FarEnd hangs up and the dialer is back, SCO must be off again.
 */
package org.fenvavia.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import fr.drasatra.djanah.AppRule;
import fr.drasatra.djanah.AppRunner;
import fr.drasatra.djanah.R;

import java.util.Collections;

import org.fenvavia.imsdroid.Screens.ScreenAV;
import org.fenvavia.imsdroid.Screens.ScreenTabDialer;
import org.fenvavia.tinyWRAP.FarEnd;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A call's sound goes to the paired Bluetooth headset while the call lasts. */
@RunWith(AppRunner.class)
public class BluetoothAudioTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void callSoundGoesToThePairedHeadsetUntilTheCallEnds() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter, its single bonded device and the permission are all in place before
        // sign-in, so the app finds them from the start.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));
        shadowOf(app.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        final AudioManager audio = (AudioManager) app.app().getSystemService(Context.AUDIO_SERVICE);
        final ScreenTabDialer dialer = (ScreenTabDialer) app.signIn("alice", "Alice2024pw");
        // With auto-answer on, FarEnd answers after the call rings, so the call connects with no
        // further step in the test.
        FarEnd.setAutoAnswer(true);
        // Dials the single digit 5, then presses call.
        dialer.findViewById(R.id.keypad_btn_5).performClick();
        dialer.findViewById(R.id.body_call_btn).performClick();
        final ScreenAV call = app.awaitScreen(ScreenAV.class);
        // The test waits for the call timer's view as the sign that the call screen is up.
        app.await(() -> call.findViewById(R.id.widget_videocall_footer_chrono_text) != null);

        // the phone reports the headset's audio link up
        app.app().sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        app.await(audio::isBluetoothScoOn);

        FarEnd.hangUp();
        app.awaitScreen(ScreenTabDialer.class);
        // After the call ends, the app must have turned SCO off itself.
        assertFalse(audio.isBluetoothScoOn());
    }
}
