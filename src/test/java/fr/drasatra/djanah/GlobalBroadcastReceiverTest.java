package fr.drasatra.djanah;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import fr.drasatra.engine.Engine;

import org.fenvavia.imsdroid.Screens.ScreenAV;
import org.fenvavia.tinyWRAP.FarEnd;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The broadcasts the phone and other apps send to the app: boot, the alarm, call orders. */
@RunWith(AppRunner.class)
public class GlobalBroadcastReceiverTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void bootWithAutostartRegistersTheSignedInAccount() {
        app.signIn("alice", "Alice2024pw");
        // Autostart is saved before reboot, so it is already in the configuration when the boot
        // broadcast is handled.
        Engine.getInstance().getConfigurationService().putBoolean("GENERAL_AUTOSTART.", true, true);
        app.reboot();

        app.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        app.await(() -> FarEnd.getRegisteredUri() != null);
        // The registration must carry alice's number, and no Main may be open: the boot brings the
        // account online without a screen.
        assertTrue(FarEnd.getRegisteredUri(), FarEnd.getRegisteredUri().contains("33100001"));
        assertNull(app.main());
    }

    @Test
    public void bootWithoutAutostartLeavesTheAppStopped() {
        app.signIn("alice", "Alice2024pw");
        app.reboot();

        app.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // idle rather than await, because the expected result is that nothing happens; after it
        // the engine must still be stopped.
        app.idle();
        assertFalse(Engine.getInstance().isStarted());
        assertNull(FarEnd.getRegisteredUri());
    }

    @Test
    public void alarmStartsTheEngineWhenTheAppIsGone() {
        app.signIn("alice", "Alice2024pw");
        app.reboot();

        // The alarm action is sent only to the app's own package, as an explicit broadcast.
        app.app().sendBroadcast(new Intent("fr.drasatra.djanah.alarm").setPackage(app.app().getPackageName()));

        app.await(() -> FarEnd.getRegisteredUri() != null);
        assertTrue(Engine.getInstance().isStarted());
    }

    @Test
    public void callOrderOfAnotherAppPlacesTheCall() {
        app.signIn("alice", "Alice2024pw");

        // The number extra is the target that the placed call's URI must contain.
        app.app().sendBroadcast(new Intent("djanah.intent.action.callorder")
                .setPackage(app.app().getPackageName()).putExtra("number", "33100002"));

        app.awaitScreen(ScreenAV.class);
        app.await(() -> FarEnd.getCallUri() != null);
        assertTrue(FarEnd.getCallUri(), FarEnd.getCallUri().contains("33100002"));
    }

    @Test
    public void phoneCallIsLeftToThePhoneWhenInterceptIsOff() {
        app.signIn("alice", "Alice2024pw");
        Engine.getInstance().getConfigurationService().putBoolean("GENERAL_INTERCEPT_OUTGOING_CALLS.", false, true);

        // An ordered broadcast with 33100002 as its initial result data, which is where the
        // dialled number travels. With interception off, no call screen may open and no call may
        // be placed.
        app.app().sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL), null, null, null, 0, "33100002", null);

        app.idle();
        assertFalse(app.screen() instanceof ScreenAV);
        assertNull(FarEnd.getCallUri());
    }
}
