/*
 * Drives four app services and checks what each produces. One is started by intent and leaves a
 * value in the configuration service. The other three are bound as a screen would bind them and
 * called through their LocalBinder. They are then observed through a broadcast they send or a
 * setting they store in ServiceStandIn. A receiver is always registered before the service is
 * bound, and each test waits with app.await instead of asserting at once.
 */
package org.fenvavia.imsdroid.Services.Impl;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import fr.drasatra.djanah.AppRule;
import fr.drasatra.djanah.AppRunner;
import fr.drasatra.engine.Engine;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.ServiceStandIn;

/** The services the system starts or binds by intent, each doing its work against the service stand-in. */
@RunWith(AppRunner.class)
public class BackgroundServicesTest {
    @Rule
    public final AppRule app = new AppRule();

    /** The "message" extras of the broadcasts of this action, as a receiver of the app gets them. */
    private List<String> messages(String action) {
        // onReceive appends entries and the caller's await condition reads them; the list starts
        // empty and fills only after the caller triggers the service.
        final List<String> messages = new ArrayList<>();
        // RECEIVER_NOT_EXPORTED means only broadcasts sent from within the app itself reach this
        // receiver.
        app.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getStringExtra gives null for a broadcast without a "message" extra, so even
                // that would make the list non-empty.
                messages.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        return messages;
    }

    /** Binds the service as a screen of the app would, and gives its binder to the client. */
    private void bind(Class<?> service, Consumer<IBinder> client) {
        // BIND_AUTO_CREATE creates the service if it is not running yet; the connection is never
        // unbound in these tests.
        app.app().bindService(new Intent(app.app(), service), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is the one the service itself returned, which is why each test can
                // cast it to that service's LocalBinder.
                client.accept(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Letting the app go idle gives the queued onServiceConnected, and so the client's call, a
        // chance to run before the test starts waiting.
        app.idle();
    }

    @Test
    public void deviceListIsFetchedAndStored() {
        app.launch();

        // The fetch is triggered only by starting the service directly by intent once the app is
        // launched.
        app.app().startService(new Intent(app.app(), GetDeviceListService.class));

        // The wait ends only when the stored value is exactly this one-element list; the ""
        // default keeps an absent key from matching.
        app.await(() -> "[\"SM-G973F\"]".equals(Engine.getInstance().getConfigurationService().getString("IVES_CAMERA_ROTATED_LIST.", "")));
    }

    @Test
    public void meetingServiceBroadcastsTheOpenConference() {
        app.signIn("alice", "Alice2024pw");
        // The conference id is put on the account in ServiceStandIn before the service is bound,
        // so the request the service makes can find it.
        ServiceStandIn.start().account("alice").settings.put("open_conf_id", "1234");
        final List<String> conferences = messages(IVRMeetingService.ACTION_MEETING_CONF);

        // The request starts through the binder rather than by intent; the broadcast it leads to
        // is caught by the receiver registered just above.
        bind(IVRMeetingService.class, binder -> ((IVRMeetingService.LocalBinder) binder).getService().startRequestFromMain());

        app.await(() -> !conferences.isEmpty());
        // The expected text "81234" ends with the "1234" set above, and the whole string is
        // pinned.
        assertEquals("81234", conferences.get(0));
    }

    @Test
    public void technicalSupportServiceBroadcastsTheNumber() {
        app.signIn("alice", "Alice2024pw");
        // Unlike the conference test, no account setting is prepared before the service is bound.
        final List<String> numbers = messages(IVRTechnicalSupportService.ACTION_TECHNICAL_SUPPORT_NUMBER);

        bind(IVRTechnicalSupportService.class, binder -> ((IVRTechnicalSupportService.LocalBinder) binder).getService().startRequestFromMain());

        app.await(() -> !numbers.isEmpty());
        assertEquals("0800123456", numbers.get(0));
    }

    @Test
    public void communicationModeIsStoredOnTheServer() {
        app.signIn("alice", "Alice2024pw");
        // The success broadcast only gates the wait; the real check reads the value ServiceStandIn
        // stored.
        final List<String> results = messages("event-set-skill-request-success");

        bind(CommunicationModeService.class, binder -> ((CommunicationModeService.LocalBinder) binder).getService().storeCommunicationModeIntoDB("TTS"));

        app.await(() -> !results.isEmpty());
        // The account's "competence" must hold the same "TTS" that was passed to
        // storeCommunicationModeIntoDB.
        assertEquals("TTS", ServiceStandIn.start().account("alice").settings.get("competence"));
    }
}
