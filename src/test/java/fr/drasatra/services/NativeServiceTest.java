/*
 * Checks that NativeService's alarm keeps the registration alive after sign-in. The test advances
 * Robolectric's main-looper clock one ALARM_TICK at a time and waits for the number of OPTIONS
 * requests that FarEnd has received to step from 0 to 1, then to 2.
 */
package fr.drasatra.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fr.drasatra.djanah.AppRule;
import fr.drasatra.djanah.AppRunner;

import java.time.Duration;

import org.fenvavia.tinyWRAP.FarEnd;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Staying registered: the service's alarm, every minute, lets the SIP service check the registration. */
@RunWith(AppRunner.class)
public class NativeServiceTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void everyMinuteTheRegistrationIsKeptAliveWithAnOptionsRequest() {
        app.signIn("alice", "Alice2024pw");
        // Signing in by itself sends no OPTIONS, so any later count comes from the alarm.
        assertEquals(0, FarEnd.getOptionsReceived());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NativeService.ALARM_TICK));

        app.await(() -> FarEnd.getOptionsReceived() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NativeService.ALARM_TICK));
        app.await(() -> FarEnd.getOptionsReceived() == 2);
    }
}
