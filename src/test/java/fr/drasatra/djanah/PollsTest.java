/*
 * Checks the polls the app starts after sign-in and the views and settings they feed: the tab
 * bar's videomail badge, the call-centre availability badge, the stored competences and the
 * prepaid balance header. RxJava's computation scheduler is replaced with a TestScheduler before
 * each test, so polls run only when a test advances or triggers that clock. The handler is reset
 * after each test so the replacement does not carry over.
 */
package fr.drasatra.djanah;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import fr.drasatra.engine.Engine;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.ServiceStandIn;

/**
 * The polls the application runs once signed in (videomail count, call centre, competences,
 * prepaid balance) and the tab bar's badge and widgets they feed. The polls' clock is the test's,
 * so that it can let their periods go by.
 */
@RunWith(AppRunner.class)
public class PollsTest {
    @Rule
    public final AppRule app = new AppRule();
    /**
     * A virtual clock: its time moves only through advanceTimeBy, and triggerActions runs what is
     * already due.
     */
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void pollsOnTheTestsClock() {
        // Installed in @Before, ahead of the sign-in in each test body, so the polls scheduled at
        // sign-in use this clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
    }

    @After
    public void realClock() {
        // Restores RxJava's default schedulers for whatever runs next.
        RxJavaPlugins.reset();
    }

    @Test
    public void videomailBadgeShowsTheNewMessagesAfterThePeriod() {
        final Activity tab = (Activity) app.signIn("alice", "Alice2024pw");
        final TextView badge = tab.findViewById(R.id.widget_tab_bar_badge_textview);
        // Right after sign-in the badge reads 0, since no poll has run on the frozen clock.
        assertEquals("0", badge.getText().toString());

        // Letting 30 virtual seconds pass is what lets the badge reach 1.
        clock.advanceTimeBy(30, TimeUnit.SECONDS);

        app.await(() -> badge.getText().toString().equals("1"));
    }

    @Test
    public void firstSignInPollsAtOnce() {
        // With the real scheduler nothing can be advanced, so reaching 1 shows that a poll ran
        // without any period going by.
        RxJavaPlugins.reset(); // the polls' own clock: their first turn is when they start
        final Activity tab = (Activity) app.signIn("alice", "Alice2024pw");

        app.await(() -> ((TextView) tab.findViewById(R.id.widget_tab_bar_badge_textview)).getText().toString().equals("1"));
    }

    @Test
    public void callCentreWidgetShowsAnAgentIsAvailable() {
        final Activity tab = (Activity) app.signIn("alice", "Alice2024pw");

        // triggerActions runs the actions due at the current virtual time without moving it, which
        // covers the polls' immediate first turns.
        clock.triggerActions();

        final View availability = tab.findViewById(R.id.call_center_availability_badge);
        app.await(() -> availability.getVisibility() == View.VISIBLE);
        // The green background drawable marks an available agent, while the waiting-users count
        // stays hidden.
        assertEquals(R.drawable.shape_call_center_availability_green, shadowOf(availability.getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, tab.findViewById(R.id.call_center_waiting_users_count).getVisibility());
    }

    @Test
    public void competencePollStoresTheCompetencesOfTheAccount() {
        app.signIn("alice", "Alice2024pw");

        // 90 virtual seconds are let go by before the competence list is awaited.
        clock.advanceTimeBy(90, TimeUnit.SECONDS);

        // The list is stored as a JSON array string; the empty default keeps equals from failing
        // while the key is missing.
        app.await(() -> Engine.getInstance().getConfigurationService().getString("IVES_DJANAH_COMMUNICATION_MODE_LIST.", "").equals("[\"LSF\",\"LPC\",\"TTS\"]"));
        // the current mode comes from the poll's other request
        final String mode = ServiceStandIn.start().account("alice").settings.get("competence");
        app.await(() -> mode.equals(Engine.getInstance().getConfigurationService().getString("IVES_DJANAH_COMMUNICATION_MODE.", "")));
    }

    @Test
    public void prepaidWidgetShowsTheBalanceOfAPrepaidAccount() {
        final Activity tab = (Activity) app.signIn("bob", "Bobby2024pw");
        final TextView balance = tab.findViewById(R.id.header_prepaid_text);

        clock.triggerActions();

        // bob's prepaid balance is shown as minutes and seconds, and both its text and its logo
        // must be visible.
        app.await(() -> balance.getText().toString().equals("62mn 05s"));
        assertEquals(View.VISIBLE, balance.getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.header_prepaid_logo).getVisibility());
    }
}
