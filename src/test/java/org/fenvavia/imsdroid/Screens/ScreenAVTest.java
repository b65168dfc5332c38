/*
 * Drives whole calls through the UI. Each test signs in with AppRule, places or receives a call,
 * then acts on the dialer or ScreenAV views and waits with app.await for the outcome. FarEnd
 * triggers the other side's actions (answer, hangUp, incomingCall) and records what it got (called
 * URI, DTMF). A finished call is checked by the return to ScreenTabDialer and by NgnAVSession
 * reporting -1 as the current session id. Helpers read the call screen's info line, detect its
 * ended state and synthesize a tap.
 */
package org.fenvavia.imsdroid.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fr.drasatra.djanah.AppRule;
import fr.drasatra.djanah.AppRunner;
import fr.drasatra.djanah.R;

import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession.InviteState;
import org.fenvavia.tinyWRAP.FarEnd;
import org.fenvavia.tinyWRAP.twrap_media_type_t;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

/** Calls through the dialer and the call screen, with the SIP stand-in playing the far end. */
@RunWith(AppRunner.class)
public class ScreenAVTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void dialedNumberRingsThenTalksWithItsDurationThenEndsBackOnTheDialer() {
        final ScreenTabDialer dialer = (ScreenTabDialer) app.signIn("alice", "Alice2024pw");
        // A long press on 0 types "+". Then 3, 3 and 9 are typed, delete removes the 9 and 7
        // follows, giving the "+337" asserted below.
        dialer.findViewById(R.id.keypad_btn_0).performLongClick();
        dialer.findViewById(R.id.keypad_btn_3).performClick();
        dialer.findViewById(R.id.keypad_btn_3).performClick();
        dialer.findViewById(R.id.keypad_btn_9).performClick();
        dialer.findViewById(R.id.dialer_input_del_btn).performClick();
        dialer.findViewById(R.id.keypad_btn_7).performClick();
        assertEquals("+337", ((EditText) dialer.findViewById(R.id.dialer_input)).getText().toString());
        dialer.findViewById(R.id.body_call_btn).performClick();

        final ScreenAV call = app.awaitScreen(ScreenAV.class);
        app.await(() -> "Ringing".equals(info(call)));
        assertEquals("+337", ((TextView) call.findViewById(R.id.view_call_trying_textView_remote)).getText().toString());
        assertEquals(View.GONE, call.findViewById(R.id.view_call_trying_imageButton_pick).getVisibility());
        // The dialed digits reach FarEnd as the user part of the called SIP URI.
        assertEquals("sip:+337@sip.service.example", FarEnd.getCallUri());
        // The ringback is the first tone recorded by ToneGenerator.
        assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().get(0).type());
        // Placing the call clears the dialer input.
        assertEquals("", ((EditText) dialer.findViewById(R.id.dialer_input)).getText().toString());

        FarEnd.answer();
        // The chrono view exists only in the layout shown once the call is answered, so await
        // keeps polling until the lookup returns it.
        final TextView duration = app.await(() -> (TextView) call.findViewById(R.id.widget_videocall_footer_chrono_text));
        // One second of call time must show as 00:00:01.
        app.await(() -> duration.getText().toString().equals("00:00:01"));

        FarEnd.hangUp();
        app.await(() -> ended(call));
        app.awaitScreen(ScreenTabDialer.class);
        // -1 here means no current AV session remains after the hang-up.
        assertEquals(-1, NgnAVSession.getCurrentAvId());
    }

    @Test
    public void incomingCallRingsOnTopAndIsTakenWithThePickButton() {
        app.signIn("alice", "Alice2024pw");
        // the phone's ringer is on and has a ringtone
        ((AudioManager) app.app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Every MediaPlayer the app creates is captured. The default ringtone URI is given media
        // info (30000 ms long, no preparation delay) so ShadowMediaPlayer can play it.
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));

        FarEnd.incomingCall("sip:bob@sip.service.example", twrap_media_type_t.twrap_media_audio);

        final ScreenAV call = app.awaitScreen(ScreenAV.class);
        assertEquals("Incoming call", info(call));
        // The remote party shows as the user part of the caller's URI, "bob".
        assertEquals("bob", ((TextView) call.findViewById(R.id.view_call_trying_textView_remote)).getText().toString());
        // The first player created is the one playing the ringtone.
        assertTrue(players.get(0).isPlaying());
        call.findViewById(R.id.view_call_trying_imageButton_pick).performClick();

        final TextView duration = app.await(() -> (TextView) call.findViewById(R.id.view_call_incall_audio_textView_duration));
        assertEquals("In call", ((TextView) call.findViewById(R.id.view_call_incall_audio_textView_info)).getText().toString());
        // Picking up releases the ringtone player, leaving it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(players.get(0))).getState());
        app.await(() -> duration.getText().toString().equals("00:00:01"));

        call.findViewById(R.id.view_call_incall_audio_imageButton_hang).performClick();
        app.awaitScreen(ScreenTabDialer.class);
        assertEquals(-1, NgnAVSession.getCurrentAvId());
    }

    @Test
    public void incomingCallRejectedWithTheHangButtonEndsIt() {
        app.signIn("alice", "Alice2024pw");
        // This rejected call offers audio, video and T.140 text, unlike the audio-only one above.
        FarEnd.incomingCall("sip:bob@sip.service.example", twrap_media_type_t.twrap_media_audio_video_t140);
        final ScreenAV call = app.awaitScreen(ScreenAV.class);

        call.findViewById(R.id.view_call_trying_imageButton_hang).performClick();

        app.await(() -> ended(call));
        app.awaitScreen(ScreenTabDialer.class);
        assertEquals(-1, NgnAVSession.getCurrentAvId());
    }

    @Test
    public void inCallControlsMuteSwitchTheSpeakerSendDigitsAndTurnTheCameraOff() {
        final ScreenTabDialer dialer = (ScreenTabDialer) app.signIn("alice", "Alice2024pw");
        // With auto-answer on, the outgoing call is taken without a FarEnd.answer call.
        FarEnd.setAutoAnswer(true);
        dialer.findViewById(R.id.keypad_btn_5).performClick();
        dialer.findViewById(R.id.body_call_btn).performClick();
        final ScreenAV call = app.awaitScreen(ScreenAV.class);
        // The mute slider is awaited as the sign that the in-call controls layout is present.
        final View slider = app.await(() -> call.findViewById(R.id.call_incall_video_mute_slider));
        final AudioManager audio = (AudioManager) app.app().getSystemService(Context.AUDIO_SERVICE);
        // The speakerphone starts on, so the hands_muter click below must turn it off.
        assertTrue(audio.isSpeakerphoneOn());

        // The slider stays hidden until the screen is tapped.
        tap(call);
        app.await(() -> slider.getVisibility() == View.VISIBLE);
        call.findViewById(R.id.mic_muter).performClick();
        assertTrue(audio.isMicrophoneMute());
        call.findViewById(R.id.hands_muter).performClick();
        assertFalse(audio.isSpeakerphoneOn());
        // The keypad is opened first. The three key clicks then reach FarEnd as DTMF, in order,
        // giving "42#".
        call.findViewById(R.id.keypad_switcher).performClick();
        call.findViewById(R.id.keypad_btn_4).performClick();
        call.findViewById(R.id.keypad_btn_2).performClick();
        call.findViewById(R.id.keypad_btn_sharp).performClick();

        assertEquals("42#", FarEnd.getDtmfReceived());
        // Turning the camera off stops sending video and hides the local preview frame.
        call.findViewById(R.id.cam_muter).performClick();
        assertFalse(NgnAVSession.getSession(NgnAVSession.getCurrentAvId()).isSendingVideo());
        assertEquals(View.GONE, call.findViewById(R.id.view_call_incall_video_FrameLayout_local_video).getVisibility());
        // The camera and full-screen switches are only required not to end the call: after idling,
        // the session is still INCALL.
        call.findViewById(R.id.cam_switcher).performClick();
        call.findViewById(R.id.full_screen_switcher).performClick();
        app.idle();
        assertEquals(InviteState.INCALL, NgnAVSession.getSession(NgnAVSession.getCurrentAvId()).getState());
    }

    /** The call screen's information line (before and after the call). */
    private static String info(ScreenAV call) {
        // Returns null while the info view is absent from the current layout, so a caller polling
        // with "Ringing".equals(info(call)) simply gets false and retries.
        final TextView info = call.findViewById(R.id.view_call_trying_textView_info);
        return info == null ? null : info.getText().toString();
    }

    /** Whether the call screen shows the end of the call: its view without the pick and hang buttons. */
    private static boolean ended(ScreenAV call) {
        final View hang = call.findViewById(R.id.view_call_trying_imageButton_hang);
        // The hang button must exist and be GONE, and the info text must start with "Terminat", so
        // any state word with that prefix counts.
        return hang != null && hang.getVisibility() == View.GONE && info(call).startsWith("Terminat");
    }

    /** One tap on the call screen, as a finger gives it. */
    private void tap(ScreenAV call) {
        // Down and up at the same point (100, 200), with meta state 0, 50 ms apart; both events
        // share the same down time.
        final long now = SystemClock.uptimeMillis();
        call.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        call.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 200, 0));
    }
}
