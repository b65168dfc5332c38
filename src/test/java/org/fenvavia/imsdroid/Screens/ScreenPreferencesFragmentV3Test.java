/*
 * Exercises the settings screen end to end. Each test signs in through AppRule, opens the settings
 * from a tab's icon and taps preference rows by key. It then checks three places: the preference
 * widgets, the engine's configuration store, and the ServiceStandIn account that the app's REST
 * calls write to. settingsFrom waits until the email, communication-mode and video-message rows
 * have summaries and the shared OkHttp client has no running calls, so every test starts from a
 * settled screen. Dialog preferences are driven by typing into their fields and pressing the
 * positive button through ok.
 */
package org.fenvavia.imsdroid.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.EditText;
import android.widget.ListView;

import fr.drasatra.djanah.AppRule;
import fr.drasatra.djanah.AppRunner;
import fr.drasatra.djanah.R;
import fr.drasatra.engine.Engine;
import fr.drasatra.pushnotification.NotificationService;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.fenvavia.imsdroid.Utils.RetrofitClient;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.tinyWRAP.FarEnd;
import org.fenvavia.tinyWRAP.twrap_media_type_t;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ServiceStandIn;

/** The settings as the settings icon opens them, signed in as alice (stubs/server/accounts.txt). */
@RunWith(AppRunner.class)
public class ScreenPreferencesFragmentV3Test {
    @Rule
    public final AppRule app = new AppRule();

    /**
     * Account record that ServiceStandIn holds for the signed-in login, fetched before each test.
     * Tests read it to see what the app saved on the server side.
     */
    private ServiceStandIn.Account alice;

    @Before
    public void alice() {
        alice = ServiceStandIn.start().account("alice");
    }

    @After
    public void clock() {
        // Undoes the computation-scheduler handler that the communication-mode test installs.
        // Later tests then get real timers again, even when that test fails part way.
        RxJavaPlugins.reset();
    }

    @Test
    public void emailIsShownFromUserInfoAndChangedOnServer() {
        final PreferenceFragment settings = open();
        final EditTextPreference email = (EditTextPreference) settings.findPreference("settings_email_address");
        // The summary shows the email fetched when the screen opened, which must equal the
        // account's stored value.
        assertEquals(alice.settings.get("email"), email.getSummary());

        click(settings, "settings_email_address");
        email.getEditText().setText("alice.martin@mail.example");
        ok(email);

        // The change is sent asynchronously, so both the account's new value and the success toast
        // are awaited before the summary is checked.
        app.await(() -> "alice.martin@mail.example".equals(alice.settings.get("email")));
        app.await(() -> app.app().getString(R.string.settings_toast_email_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("alice.martin@mail.example", email.getSummary());
    }

    @Test
    public void emailOfAnotherAccountReopensTheDialogWithAlreadyExists() {
        final PreferenceFragment settings = open();
        final EditTextPreference email = (EditTextPreference) settings.findPreference("settings_email_address");
        click(settings, "settings_email_address");
        // This address belongs to another account, so the server refuses it. The account keeps its
        // old address, checked at the end.
        email.getEditText().setText("bob@mail.example");
        ok(email);

        // The dialog is shown again after the refusal arrives, so the dialog showing and the error
        // on the field are awaited together.
        app.await(() -> ShadowDialog.getLatestDialog().isShowing() && email.getEditText().getError() != null);
        assertEquals(app.app().getString(R.string.Email_already_exists), email.getEditText().getError().toString());
        assertEquals("alice@mail.example", alice.settings.get("email"));
    }

    @Test
    public void expiredHashTempIsRenewedAndTheEmailAndVideomailRowsAreFilled() {
        // Signs in without opening the settings, so the session can be expired between the sign-in
        // and the settings' own requests.
        final Activity tab = (Activity) app.signIn("alice", "Alice2024pw");
        // the contacts sync, which renews too, has had its answer
        app.await(() -> !"0".equals(config().getString("IVES_DJANAH_CONTACTS_VERSION.", "0")));
        // From here on, the stored session is refused by the server. Filled summaries on the
        // settings screen therefore prove it renewed the session.
        ServiceStandIn.start().expireHashTemp("alice");

        final PreferenceFragment settings = settingsFrom(tab); // which waits for the rows
        assertEquals(alice.settings.get("email"), settings.findPreference("settings_email_address").getSummary());
        // The duration summary, like the email, can only be filled by a request that succeeded
        // after the renewal.
        assertEquals("30 seconds", settings.findPreference("settings_video_messaging_duration").getSummary());
    }

    @Test
    public void communicationModeChosenFromThePolledListIsSentToServer() {
        final TestScheduler clock = new TestScheduler();
        // Installed before open() so the competence poll's timer runs on this scheduler, which
        // only moves when advanced. The @After reset removes it.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        final PreferenceFragment settings = open();
        // the competence poll's next turn, 90 s later, brings the list of modes
        clock.advanceTimeBy(90, TimeUnit.SECONDS);
        // The list of modes arrives asynchronously after the jump, so its landing in the
        // configuration is awaited before the dialog is opened.
        app.await(() -> config().getString("IVES_DJANAH_COMMUNICATION_MODE_LIST.", "").contains("LPC"));

        final DialogPreference mode = (DialogPreference) settings.findPreference("settings_communication_mode");
        click(settings, "settings_communication_mode");
        final ListView list = mode.getDialog().findViewById(R.id.ives_communication_mode_dialog_preference_listview);
        list.performItemClick(null, 1, 1); // LPC, the second mode the server lists
        ok(mode);

        // The summary shows the first string of the R.array.LPC resource, while the server and the
        // configuration keep the bare code "LPC".
        assertEquals(app.app().getResources().getStringArray(R.array.LPC)[0], mode.getSummary());
        app.await(() -> "LPC".equals(alice.settings.get("competence")));
        assertEquals("LPC", config().getString("IVES_DJANAH_COMMUNICATION_MODE.", ""));
    }

    @Test
    public void vcoSwitchSendsTheSelectedModeAgainAfterAVisitToTheFaq() {
        final PreferenceFragment settings = open();
        click(settings, "faq_preference");
        // The await yields the FAQ activity once it is on top of the stack; finishing it returns
        // to the settings.
        app.await(() -> app.top() instanceof ScreenTabWebviewDisplay ? app.top() : null).finish();
        // The server value is changed only after the settings are on top again, so any resend
        // happens after the change.
        app.await(() -> !(app.top() instanceof ScreenTabWebviewDisplay));
        alice.settings.put("competence", "TTS"); // changed elsewhere meanwhile
        final SwitchPreference vco = (SwitchPreference) settings.findPreference("settings_vco_activation");
        // Tapping the switch sends the selected mode again, overwriting "TTS" with "LSF". Waiting
        // on isEnabled covers the switch being disabled until the answer comes back.
        click(settings, "settings_vco_activation");

        app.await(() -> "LSF".equals(alice.settings.get("competence")));
        app.await(vco::isEnabled);
    }

    @Test
    public void chatTextSizeAndColoursAreStoredAsOneChoiceEach() {
        final PreferenceFragment settings = open();
        click(settings, "text_size_large");
        // Each of these settings is a group of check-box rows of which exactly one stays checked.
        // A tap stores both the values of the chosen row and its key.
        click(settings, "text_colorset_3");

        // Choosing "large" stores a chat font size of 24, compared exactly since the delta is 0.
        assertEquals(24f, config().getFloat("IVES_TCHAT_FONT_SIZE.", 0), 0);
        assertEquals("text_size_large", config().getString("IVES_TCHAT_FONT_SIZE_SAVED.", ""));
        assertFalse(((CheckBoxPreference) settings.findPreference("text_size_small")).isChecked());
        // Colour set 3 writes three long values: the text colour, the background colour and the
        // second chat's text colour.
        assertEquals(0xFFFFFF00L, config().getLong("IVES_TCHAT_FONT_COLOR.", 0));
        assertEquals(0xFF000000L, config().getLong("IVES_TCHAT_FONT_BACK_COLOR.", 0));
        assertEquals(0xFFFFFF00L, config().getLong("IVES_SECOND_TCHAT_FONT_COLOR.", 0));
        assertEquals("text_colorset_3", config().getString("IVES_TCHAT_FONT_COLOR_SAVED.", ""));
        assertFalse(((CheckBoxPreference) settings.findPreference("text_colorset_1")).isChecked());

        click(settings, "text_colorset_3"); // the one chosen can't be unchecked
        assertTrue(((CheckBoxPreference) settings.findPreference("text_colorset_3")).isChecked());
    }

    @Test
    public void hideMyNumberOnceAndEveryTimeExcludeEachOther() {
        final PreferenceFragment settings = open();
        // The preference keys are the configuration keys themselves, trailing dot included. A row
        // and its stored boolean therefore share one name.
        final CheckBoxPreference once = (CheckBoxPreference) settings.findPreference("IVES_HIDE_NUMBER_ONCE.");
        final CheckBoxPreference always = (CheckBoxPreference) settings.findPreference("IVES_HIDE_NUMBER_EVERYTIME.");
        click(settings, "IVES_HIDE_NUMBER_ONCE.");
        click(settings, "IVES_HIDE_NUMBER_EVERYTIME.");

        // Checking "every time" after "once" unchecks "once", both on screen and in the
        // configuration.
        assertTrue(always.isChecked());
        assertFalse(once.isChecked());
        assertTrue(config().getBoolean("IVES_HIDE_NUMBER_EVERYTIME.", false));
        // The default of true in this read makes the assertion prove that false was written, not
        // that the key is missing.
        assertFalse(config().getBoolean("IVES_HIDE_NUMBER_ONCE.", true));
    }

    @Test
    public void hideMyNumberOnceWithholdsItInTheNextCallAndIsThenUnchecked() {
        final PreferenceFragment settings = open();
        click(settings, "IVES_HIDE_NUMBER_ONCE.");
        // Going back from the settings returns to Main. The await yields the dialer only once it
        // is Main's current screen.
        settings.getActivity().onBackPressed();
        final ScreenTabDialer dialer = app.await(() -> app.top() == app.main() && app.screen() instanceof ScreenTabDialer ? (ScreenTabDialer) app.screen() : null);
        dialer.findViewById(R.id.keypad_btn_5).performClick();
        // Dialling 5 and pressing call starts an outgoing call whose SIP headers FarEnd exposes.
        dialer.findViewById(R.id.body_call_btn).performClick();
        app.awaitScreen(ScreenAV.class);
        // With "once" checked, the call carries a Privacy header of "id".
        assertEquals("id", FarEnd.getCallHeaders().get("Privacy"));

        FarEnd.hangUp();
        // The option is read from a freshly opened settings screen. It must therefore have been
        // cleared in storage, not only in the old view.
        final Activity tab = app.awaitScreen(ScreenTabDialer.class);
        assertFalse(((CheckBoxPreference) settingsFrom(tab).findPreference("IVES_HIDE_NUMBER_ONCE.")).isChecked());
    }

    @Test
    public void videomailSettingChangedIsSavedOnServerAndRolledBackOnError() {
        final PreferenceFragment settings = open();
        final SwitchPreference activation = (SwitchPreference) settings.findPreference("settings_video_messaging_activation");
        final SwitchPreference notification = (SwitchPreference) settings.findPreference("settings_video_messaging_notification");
        // Video messaging starts switched on for this account.
        assertTrue(activation.isChecked());
        click(settings, "settings_video_messaging_activation");
        // The switch is disabled while its save runs. Awaiting it re-enabled as well as the server
        // value keeps the next tap from landing mid-request.
        app.await(() -> "false".equals(alice.settings.get("videomail_enabled")) && activation.isEnabled());

        ServiceStandIn.start().expireHashTemp("alice"); // the server refuses the next save (401)
        click(settings, "settings_video_messaging_notification");
        // The switch flips at once, before the answer. After the refusal it is turned back on and
        // re-enabled, an error toast shows, and the server value stays "true".
        assertFalse(notification.isChecked());
        app.await(() -> notification.isChecked() && notification.isEnabled());
        assertEquals(app.app().getString(R.string.settings_set_messaging_request_error), ShadowToast.getTextOfLatestToast());
        assertEquals("true", alice.settings.get("mail_notification"));
        // a refused change of the setting saved before goes back to the saved value
        click(settings, "settings_video_messaging_activation");
        // The saved value is off, from the first tap. The refused tap tried to turn it on, so it
        // ends unchecked.
        app.await(() -> !activation.isChecked() && activation.isEnabled());
    }

    @Test
    public void changePasswordSetsItOnServerStoresItAndRegistersAgain() {
        final PreferenceFragment settings = open();
        final DialogPreference password = (DialogPreference) settings.findPreference("settings_account_password");
        click(settings, "settings_account_password");
        typePasswords(password, "Alice2024pw", "Alice2025pw");
        // The count is taken before confirming, so the later comparison sees only registrations
        // that follow the change.
        final int registrations = registrationEvents(NgnRegistrationEventTypes.REGISTRATION_OK);
        ok(password); // within 10 s of the sign in's REGISTER

        app.await(() -> "Alice2025pw".equals(alice.password));
        app.await(() -> "Alice2025pw".equals(config().getString("IDENTITY_PASSWORD.", "")));
        // The server account, the identity password and the provisioning password all hold the new
        // value.
        assertEquals("Alice2025pw", config().getString("PROVISIONING_PWD.", ""));
        // a second later the stack restarts and registers with it
        app.await(() -> registrationEvents(NgnRegistrationEventTypes.REGISTRATION_OK) > registrations);
        // The restart shows an unregistration too, and the SIP service ends up registered.
        assertTrue(registrationEvents(NgnRegistrationEventTypes.UNREGISTRATION_OK) > 0);
        assertTrue(Engine.getInstance().getSipService().isRegistered());
    }

    @Test
    public void passwordEditedAfterItsConfirmationIsNotKept() {
        final PreferenceFragment settings = open();
        final DialogPreference password = (DialogPreference) settings.findPreference("settings_account_password");
        click(settings, "settings_account_password");
        typePasswords(password, "Alice2024pw", "Alice2025pw");
        // Changing the new password after its confirmation makes the two fields differ, so nothing
        // is changed.
        type(password, R.id.layout_change_password_new_password_edit, "Alice2026pw");
        ok(password);

        // The preference's own stored value stays empty and the identity password keeps the old
        // one.
        assertEquals("", settings.getPreferenceManager().getSharedPreferences().getString("settings_account_password", ""));
        assertEquals("Alice2024pw", config().getString("IDENTITY_PASSWORD.", ""));

        click(settings, "settings_account_password"); // nor when the current password is then made wrong
        typePasswords(password, "Alice2024pw", "Alice2025pw");
        // A wrong current password with matching new ones is refused the same way.
        type(password, R.id.layout_change_password_old_password_edit, "Alice2023pw");
        ok(password);
        assertEquals("", settings.getPreferenceManager().getSharedPreferences().getString("settings_account_password", ""));
    }

    @Test
    public void flashNotificationSwitchOnlyOnADeviceWithAFlashThatBlinksWhileACallRings() throws Exception {
        PreferenceFragment settings = open();
        // Without a camera flash on the device, the flashing switch row is not in the list.
        assertNull(settings.findPreference("settings_flashing_activation"));
        settings.getActivity().onBackPressed();
        // The settings are left now and reopened below, after the device has been given a flash.
        final Activity tab = app.await(() -> app.top() == app.main() && app.screen() instanceof ScreenTabDialer ? (Activity) app.screen() : null);

        shadowOf(app.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        final CameraCharacteristics backCamera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(backCamera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        final CameraManager cameraManager = (CameraManager) app.app().getSystemService(Context.CAMERA_SERVICE);
        final ShadowCameraManager cameras = shadowOf(cameraManager);
        cameras.addCamera("0", backCamera);
        // The device gets the flash feature and a camera "0" that reports an available flash, with
        // its torch starting off.
        cameraManager.setTorchMode("0", false);
        settings = settingsFrom(tab);
        click(settings, "settings_flashing_activation");
        // Switching the row on stores true under the flashing key.
        assertTrue(config().getBoolean("IVES_FLASHING.", false));

        FarEnd.incomingCall("sip:bob@sip.service.example", twrap_media_type_t.twrap_media_audio);
        final ScreenAV call = app.awaitScreen(ScreenAV.class);
        app.await(() -> cameras.getTorchMode("0"));
        app.await(() -> !cameras.getTorchMode("0"));
        // While the incoming audio call rings, the torch is awaited on, then off, then on again.
        // It must blink, not merely turn on.
        app.await(() -> cameras.getTorchMode("0"));
        call.findViewById(R.id.view_call_trying_imageButton_hang).performClick();
        app.awaitScreen(ScreenTabDialer.class);
        // After hang-up the torch is left off.
        assertFalse(cameras.getTorchMode("0"));
    }

    @Test
    public void accountRowsShowNumberStatusAndVersionAndFaqOpensItsPage() {
        final PreferenceFragment settings = open();
        // The titles are built from the account's number, the registration state and the app
        // version.
        assertEquals("My number: 33100001", settings.findPreference("setting_account_number").getTitle());
        assertEquals("Status: Connected to the calling service", settings.findPreference("setting_account_status").getTitle());
        assertTrue(settings.findPreference("setting_account_about").getTitle().toString().startsWith("Version 6.6.0"));

        click(settings, "faq_preference");
        final Activity faq = app.await(() -> app.top() instanceof ScreenTabWebviewDisplay ? app.top() : null);
        // The FAQ screen receives only this page parameter as its URL extra.
        assertEquals("&page=client/faq.php", faq.getIntent().getStringExtra(ScreenTabWebviewDisplay.BUNDLE_EXRA_URL));
    }

    @Test
    public void signOutClearsTheAccountDeletesThePushRegistrationAndShowsLogin() {
        // The app is launched before the token arrives, so the sign-in in open() finds the token
        // and registers it on the server.
        app.launch();
        // the push service gives the app its token, which the sign in registers on the server
        Robolectric.buildService(NotificationService.class).create().get().onNewToken("push-token-1");
        final PreferenceFragment settings = open();
        assertTrue(alice.pushTokens.contains("push-token-1"));

        click(settings, "disconnect_preference");
        final AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming the dialog signs out.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        app.awaitScreen(ScreenLogin.class);
        assertFalse(Engine.getInstance().getSipService().isRegistered());
        // The registration is gone both in the engine's SIP service and on FarEnd's side.
        assertNull(FarEnd.getRegisteredUri());
        // The token's deletion on the server happens asynchronously, so it is awaited.
        app.await(() -> !alice.pushTokens.contains("push-token-1"));
        // The "?" defaults make these checks prove each key was written empty, not just left
        // absent.
        app.await(() -> config().getString("IVES_FCM_TOKEN", "?").isEmpty());
        assertEquals("", config().getString("IVES_HASHTEMP.", "?"));
        assertEquals("", config().getString("PROVISIONING_LOGIN.", "?"));
        // The default of true proves remember-me was actually written as false.
        assertFalse(config().getBoolean("IDENTITY_REMEMBER_ME.", true));
    }

    // ------------------------------------------------------------------------------------------

    /** Signs in as alice and opens the settings from the tab shown then. */
    private PreferenceFragment open() {
        // Signing in returns the tab shown afterwards, whose settings icon opens the screen.
        return settingsFrom((Activity) app.signIn("alice", "Alice2024pw"));
    }

    /** Taps the settings icon of the tab shown; returns the settings once their fetches are in. */
    private PreferenceFragment settingsFrom(Activity tab) {
        tab.findViewById(R.id.settings_icon_container).performClick();
        // The settings activity is awaited at the top of the app's stack; its fragment sits in the
        // content view.
        final Activity page = app.await(() -> app.top() instanceof ScreenPreferencesFragmentV3 ? app.top() : null);
        final PreferenceFragment settings = (PreferenceFragment) page.getFragmentManager().findFragmentById(android.R.id.content);
        // These three summaries are filled by separate fetches, so all three being non-null marks
        // the screen's data as loaded.
        app.await(() -> settings.findPreference("settings_email_address").getSummary() != null
                && settings.findPreference("settings_communication_mode").getSummary() != null
                && settings.findPreference("settings_video_messaging_duration").getSummary() != null);
        // and the REST answers are all in
        final OkHttpClient http = (OkHttpClient) RetrofitClient.getRetrofitInstance().callFactory();
        app.await(() -> http.dispatcher().runningCallsCount() == 0);
        // A last idle runs whatever the finished calls posted to the main thread.
        app.idle();
        return settings;
    }

    /** Taps the row of the preference in the settings' list. */
    private void click(PreferenceFragment settings, String key) {
        final ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final Object item = list.getAdapter().getItem(i);
            // Rows are matched by the key of the adapter's Preference items; the first match is
            // clicked.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                // Idling lets the preference's click handling run before the test checks anything.
                app.idle();
                return;
            }
        }
        // A missing key fails the test with that key named, rather than silently doing nothing.
        throw new AssertionError("no row for " + key);
    }

    /**
     * Presses the dialog's positive button, then idles so the preference handles it before the
     * test checks.
     */
    private void ok(DialogPreference preference) {
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
    }

    /**
     * Sets a field inside the preference's dialog, which must be showing for getDialog to return
     * it.
     */
    private static void type(DialogPreference preference, int id, String text) {
        ((EditText) preference.getDialog().findViewById(id)).setText(text);
    }

    /** Types the current password, then the new one and its confirmation. */
    private static void typePasswords(DialogPreference password, String current, String changed) {
        type(password, R.id.layout_change_password_old_password_edit, current);
        type(password, R.id.layout_change_password_new_password_edit, changed);
        // The new value goes into both the new and the confirmation fields, so they match.
        type(password, R.id.layout_change_password_confirm_password_edit, changed);
    }

    private int registrationEvents(NgnRegistrationEventTypes type) {
        // Counts, among all broadcasts the app has sent during the test, the registration-changed
        // ones of the given event type.
        int n = 0;
        // a copy: the engine's threads send while this counts
        for (Intent intent : shadowOf(app.app()).getBroadcastIntents().toArray(new Intent[0])) {
            // Null entries and other actions are skipped.
            if (intent != null && "org.fenvavia.ngn.events.ACTION_REGISTRATION_CHANGED".equals(intent.getAction())) {
                // Each such broadcast carries its event arguments under EXTRA_EMBEDDED.
                final NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED);
                if (args.getEventType() == type) {
                    n++;
                }
            }
        }
        return n;
    }

    private static INgnConfigurationService config() {
        // The engine singleton's configuration store, read directly to see what the app persisted.
        return Engine.getInstance().getConfigurationService();
    }
}
