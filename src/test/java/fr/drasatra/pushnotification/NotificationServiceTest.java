package fr.drasatra.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.FcmBroadcastProcessor;

import fr.drasatra.djanah.AppRule;
import fr.drasatra.djanah.AppRunner;
import fr.drasatra.djanah.R;
import fr.drasatra.engine.Engine;

import java.time.Duration;

import org.fenvavia.imsdroid.Screens.ScreenAV;
import org.fenvavia.imsdroid.Screens.ScreenTabDialer;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.tinyWRAP.FarEnd;
import org.fenvavia.tinyWRAP.twrap_media_type_t;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Calls announced by push while the app is gone: the service's push server sends the FCM data
 * message, the app registers again and the far end's INVITE follows.
 */
@RunWith(AppRunner.class)
public class NotificationServiceTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void pushedCallIsAnsweredFromItsNotification() throws Exception {
        final Notification notification = pushedCallRinging();
        // The text names the caller taken from the push, and action 1 is the answer action.
        assertEquals("Incoming call from 33100002", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Answer", notification.actions[1].title.toString());

        // Sending the PendingIntent does what a tap on Answer would.
        notification.actions[1].actionIntent.send();

        // Answering must open ScreenAV, bring the far end in call, show the in-call label and
        // remove the notification.
        final ScreenAV call = app.awaitScreen(ScreenAV.class);
        app.await(FarEnd::isInCall);
        final TextView info = app.await(() -> (TextView) call.findViewById(R.id.view_call_incall_audio_textView_info));
        assertEquals("In call", info.getText().toString());
        assertNull(notifications().getNotification(Engine.NOTIF_PUSH_INCOMING_CALL));
    }

    @Test
    public void pushedCallIsHungUpFromItsNotification() throws Exception {
        final Notification notification = pushedCallRinging();
        assertEquals("Hang up", notification.actions[0].title.toString());

        notification.actions[0].actionIntent.send();

        // Hanging up must end the call and drop the registration. It must also leave no current AV
        // session (-1), remove the notification and leave no Main.
        app.await(() -> !FarEnd.hasCall());
        app.await(() -> FarEnd.getRegisteredUri() == null);
        assertEquals(-1, NgnAVSession.getCurrentAvId());
        assertNull(notifications().getNotification(Engine.NOTIF_PUSH_INCOMING_CALL));
        assertNull(app.main());
    }

    @Test
    public void pushedCallOnTheLockedPhoneRingsFullScreenAndIsTaken() throws Exception {
        app.signIn("alice", "Alice2024pw");
        app.reboot();
        // The keyguard is locked after reboot and before the push, so the push reaches a locked
        // phone.
        shadowOf((KeyguardManager) app.app().getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);

        push("33100002");
        final Notification notification = app.await(() -> notifications().getNotification(Engine.NOTIF_PUSH_INCOMING_CALL));
        // the locked phone shows the notification's full-screen activity
        notification.fullScreenIntent.send();

        final ScreenAV call = app.awaitScreen(ScreenAV.class);
        // Before any INVITE has been played, the screen already shows the caller taken from the
        // push.
        assertEquals("33100002", ((TextView) call.findViewById(R.id.view_call_trying_textView_remote)).getText().toString());
        app.await(() -> FarEnd.getRegisteredUri() != null);
        FarEnd.incomingCall("sip:33100002@sip.service.example", twrap_media_type_t.twrap_media_audio_video_t140);
        // Pick is clicked only once PushedCall reports HANDLED_BY_STACK, which follows the INVITE.
        app.await(() -> PushedCall.getInstance().getCallState() == PushedCall.CALL_STATE.HANDLED_BY_STACK);
        call.findViewById(R.id.view_call_trying_imageButton_pick).performClick();

        app.await(FarEnd::isInCall);
        // The footer chrono view appearing marks the in-call layout.
        app.await(() -> call.findViewById(R.id.widget_videocall_footer_chrono_text) != null);
    }

    @Test
    public void pushedCallLeftRingingUnregistersAfterTheDivertTime() {
        pushedCallRinging();

        // the video mail takes the call after IVES_VIDEO_MAIL_DIVERT_DURATION. (15 s), and 4 s more
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));

        // With no answer during those 19 s of main-looper time, the registration must be gone.
        app.await(() -> FarEnd.getRegisteredUri() == null);
    }

    @Test
    public void afterAnAnsweredPushedCallTheNextOneHungUpUnregistersAgain() throws Exception {
        // First call: answered from its notification, then hung up by the far end, which brings
        // back the dialer tab.
        pushedCallRinging().actions[1].actionIntent.send();
        app.await(FarEnd::isInCall);
        FarEnd.hangUp();
        app.awaitScreen(ScreenTabDialer.class);
        // the user leaves the app with its exit dialog
        app.main().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key is sent as a down and up pair, like a single press, to open the exit
        // dialog; its positive button then ends the app.
        app.main().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) app.await(ShadowDialog::getLatestDialog)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The app has gone once no activity is on top and the registration is dropped.
        app.await(() -> app.top() == null && FarEnd.getRegisteredUri() == null);
        // the process is in the background once its lifecycle has followed (700 ms after the last stop)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The second push reaches the same process after an answered call, and hanging this one up
        // (action 0) must still unregister.
        push("33100002");
        app.await(() -> FarEnd.getRegisteredUri() != null);
        FarEnd.incomingCall("sip:33100002@sip.service.example", twrap_media_type_t.twrap_media_audio);
        app.await(() -> notifications().getNotification(Engine.NOTIF_PUSH_INCOMING_CALL)).actions[0].actionIntent.send();

        app.await(() -> FarEnd.getRegisteredUri() == null);
    }

    @Test
    public void pushWithoutInviteUnregistersAfterFifteenSeconds() {
        app.signIn("alice", "Alice2024pw");
        app.reboot();

        push("33100002");
        app.await(() -> FarEnd.getRegisteredUri() != null);
        // 15 s of main-looper time pass with no INVITE played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

        // The registration must drop, and no incoming-call notification may be left.
        app.await(() -> FarEnd.getRegisteredUri() == null);
        assertNull(notifications().getNotification(Engine.NOTIF_PUSH_INCOMING_CALL));
    }

    @Test
    public void refreshedTokenIsStored() {
        app.launch();

        // what the library does with the token Firebase gives it
        new FcmBroadcastProcessor(app.app())
                .process(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-2"));

        // The null default keeps equals false until the token has been stored.
        app.await(() -> "fcm-token-2".equals(Engine.getInstance().getConfigurationService().getString("IVES_FCM_TOKEN", null)));
    }

    /** Alice, signed in earlier, has left the app; Bob calls her: the push, then his INVITE. */
    private Notification pushedCallRinging() {
        app.signIn("alice", "Alice2024pw");
        app.reboot();
        push("33100002");
        // The INVITE is played only after the new registration exists.
        app.await(() -> FarEnd.getRegisteredUri() != null);
        FarEnd.incomingCall("sip:33100002@sip.service.example", twrap_media_type_t.twrap_media_audio);
        // Returns once the incoming-call notification has been posted.
        return app.await(() -> notifications().getNotification(Engine.NOTIF_PUSH_INCOMING_CALL));
    }

    /** The push server's data message for a call, as FCM hands it to the phone (high priority). */
    private void push(String caller) {
        // The extras copy an FCM data message: the sender, a message id kept distinct per push by
        // nanoTime, high priority both delivered and original, and an events JSON naming the
        // caller. The package and FLAG_RECEIVER_FOREGROUND make it an explicit foreground
        // broadcast to the app.
        final Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(app.app().getPackageName())
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("from", "100000000000")
                .putExtra("google.message_id", "0:" + System.nanoTime())
                .putExtra("google.delivered_priority", "high")
                .putExtra("google.original_priority", "high")
                .putExtra("events", "{\"calls\":[{\"caller\":\"" + caller + "\"}]}");
        app.app().sendBroadcast(message);
    }

    private ShadowNotificationManager notifications() {
        // Robolectric's shadow of the notification manager, through which posted notifications are
        // read by id.
        return shadowOf((NotificationManager) app.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
