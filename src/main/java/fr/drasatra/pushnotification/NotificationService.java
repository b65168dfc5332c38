/*
 * Receives FCM messages and turns an incoming-call push into a ringing call. It parses the
 * "events" data entry into NotificationModel. The push is dropped when the app is in the
 * foreground, when the SIP registration state is CONNECTED or TERMINATING, or when the shared
 * PushedCall is not idle; otherwise NativeService is started. With the screen unlocked and the
 * device out of doze, NotificationCreator is started with the notification text; otherwise the
 * service posts its own full-screen notification and starts the ringtone. The text lives in
 * incomingCallNotificationContent, built from the caller number and rewritten with a contact name
 * once the contact list has loaded, and new FCM tokens are stored in the configuration service.
 */
package fr.drasatra.pushnotification;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import fr.drasatra.engine.Engine;
import fr.drasatra.services.NativeService;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.model.NgnContact;
import org.fenvavia.ngn.services.impl.NgnContactService;
import org.fenvavia.ngn.services.impl.NgnSipService;
import org.fenvavia.ngn.sip.NgnSipSession;
import org.fenvavia.ngn.utils.NgnCallbackFunc;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.fenvavia.ngn.utils.NgnUriUtils;

public class NotificationService extends FirebaseMessagingService {

    private static final String TAG = NotificationService.class.getCanonicalName();
    protected static final String CONTENT_TITLE = FCMNotifications.pushNotificationTitle;
    protected static final String APPLICATION_PACKAGE_NAME = FCMNotifications.applicationPackageName;
    /**
     * Set by buildNotificationContent and read when the notification is posted or
     * NotificationCreator is started; sendNotification resets it to null after use.
     */
    private String incomingCallNotificationContent = null;
    /**
     * Number awaiting the contact lookup; ContactListPopulatedCallback reads it once the contact
     * list has loaded.
     */
    private String caller;
    private String mRemotePartyDisplayName;
    private boolean isScreenLocked;
    private boolean inDozeMode;
    /**
     * Shared with the rest of the app through PushedCall.getInstance(), and stays null until the
     * first call push reaches the background path.
     */
    private PushedCall pushedCall;

    protected static final String NOTIFICATION_CHANNEL_ID = "PUSH_NOTIFICATION_CHANNEL";
    /**
     * Used as the request code of the content PendingIntent in sendNotification.
     */
    protected static final int REQUEST_CODE_ONE = 1;
    protected static final int REQUEST_CODE_TWO = 2;
    protected static final int REQUEST_CODE_THREE = 3;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: ");
    }

    // Called by FCM when a message is received.
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d(TAG, "Push Notification - onMessageReceived data: "+remoteMessage.getData().toString());
        Log.d(TAG, "Push Notification - onMessageReceived priority: "+remoteMessage.getPriority());
        Log.d(TAG, "Push Notification - onMessageReceived original priority: "+remoteMessage.getOriginalPriority());

        try {
            // Messages without data skip parsing and go straight to the message-type and
            // notification-payload logging.
            if (remoteMessage.getData().size() > 0) {
                // Gson returns null when the "events" entry is missing, which the next check
                // covers. Malformed JSON throws and lands in the outer catch, which logs it and
                // goes on to the message-type logging.
                NotificationModel notificationModel= new Gson().fromJson(remoteMessage.getData().get("events"), NotificationModel.class);
                if (notificationModel != null) {

                    if (notificationModel.getCalls() != null && !notificationModel.getCalls().isEmpty()) {

                        // Only the first call in the list is handled, and any further entries are
                        // ignored.
                        NotificationModel.Call call = notificationModel.getCalls().get(0);
                        Log.d(TAG, "testStackState: "+ NgnEngine.testStackState());

                        // If the app is in the foreground, do not create an Incoming Call notification.
                        if (DjanahLifecycleObserver.IS_APP_IN_FOREGROUND == true) {
                            // In the foreground no notification is shown; the SIP service is
                            // refreshed instead, and any exception from that is only logged.
                            Log.d(TAG, "App is in FOREGROUND, do not send incoming call notification.");
                            if (Engine.getInstance().getSipService() != null) {
                                try {
                                    ((NgnSipService) Engine.getInstance().getSipService()).refresh();
                                } catch (Exception e) {
                                    Log.e(TAG, "Exception occurred: "+e.getMessage());
                                }
                            }
                        // Send an Incoming Call notification if the app is in the background
                        } else {
                            // check the SIP registration state
                            try {
                                if ((Engine.getInstance() != null) && (Engine.getInstance().getSipService() != null)) {
                                    NgnSipSession.ConnectionState state = Engine.getInstance().getSipService().getRegistrationState();
                                    Log.d(TAG, "Engine.getInstance().getSipService().getRegistrationState()= "+state);
                                    // CONNECTED and TERMINATING return from the whole method, so
                                    // neither the remaining event types nor the message type are
                                    // logged for that push. An exception while reading the state
                                    // is caught below, and the push is then processed as if the
                                    // state allowed it.
                                    switch (state) {
                                        case CONNECTED:
                                            Log.d(TAG, "Do not send push notification because user already in call.");
                                            return;
                                        case TERMINATING:
                                            Log.d(TAG, "onMessageReceived registrationState = TERMINATING TODO.");
                                            return;
                                        default:
                                            // do nothing.
                                            break;
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Exception"+": error: " + e.getMessage());
                            }

                            Log.d(TAG, "App is in BACKGROUND, send incoming call notification.");
                            // Built from the raw number first, so there is text even if no contact
                            // name is found later.
                            buildNotificationContent(call.getCaller());

                            // check if the notification should be sent out depending on the current state
                            pushedCall = PushedCall.getInstance();
                            boolean valid = false;
                            // Only ENDED or NONE let the push through. Any other state, including
                            // NOTIFYING set by an earlier sendNotification, means a call is
                            // already being presented, and the push is dropped.
                            switch (pushedCall.getCallState()) {
                                case ENDED:
                                case NONE:
                                    valid = true;
                                    break;
                                case CONNECTED:
                                case REJECTED:
                                case HANDLED_BY_STACK:
                                case NOTIFYING:
                                default:
                                    break;
                            }
                            Log.d(TAG, "onMessageReceived: valid= "+valid+" pushedCall state= "+pushedCall.getCallState());
                            if (!valid) {
                                Log.e(TAG, "onMessageReceived: pushedCall state= "+pushedCall.getCallState()+" so it means we're receiving a push notification while already on " +
                                        "call => Ignore it");
                                return;

                            } else {
                                // Reset to NONE and tagged with the caller before either display
                                // path; only the locked path later moves it to NOTIFYING.
                                pushedCall.setCurrentCallState(PushedCall.CALL_STATE.NONE);
                                pushedCall.setCallerNum(call.getCaller());
                                // Either a locked keyguard or doze mode selects the path that
                                // posts a full-screen notification; only both false uses
                                // NotificationCreator. Example: with the screen unlocked but the
                                // device idle, isScreenLocked is false and inDozeMode is true, so
                                // the else branch runs.
                                isScreenLocked = checkScreenLock();
                                inDozeMode = checkDozeMode();
                                // check if the screen is locked
                                if (!isScreenLocked && !inDozeMode){
                                    Log.d(TAG, "Screen is unlocked");
                                    // start the engine to be able to show the ringing notification if the screen is unlocked.
                                    Engine engine = (Engine) Engine.MainGetInstance();

                                    // Starts the contact lookup. If its callback runs before the
                                    // content is read below, the notification shows the contact's
                                    // display name instead of the number.
                                    checkIfContact(call.getCaller());
                                    Intent nativeServiceIntent = new Intent(NotificationService.this, NativeService.class);
                                    nativeServiceIntent.setAction("ACTION_INCOMING_CALL_NOTIFICATION_EVENT");
                                    nativeServiceIntent.putExtra("autostarted", true);
                                    // From API 26 a background app has to use
                                    // startForegroundService, and the platform then requires the
                                    // started service to call startForeground promptly.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        NotificationService.this.startForegroundService(nativeServiceIntent);
                                    } else {
                                        NotificationService.this.startService(nativeServiceIntent);
                                    }

                                    Intent nativeServiceIntent_onNotification = new Intent(this, NotificationCreator.class);
                                    // The extra captures the content as it is at this moment, so a
                                    // later rewrite by the contact callback does not reach
                                    // NotificationCreator.
                                    nativeServiceIntent_onNotification.putExtra("content", incomingCallNotificationContent);
                                    startService(nativeServiceIntent_onNotification);

                                } else {
                                    Log.d(TAG, "isScreenLocked: "+isScreenLocked+" inDozeMode: "+inDozeMode);
                                    // start the engine to be able to show the ringing notification if the screen is locked.
                                    Engine engine = (Engine) Engine.MainGetInstance();
                                    checkIfContact(call.getCaller());
                                    Intent nativeServiceIntent = new Intent(NotificationService.this, NativeService.class);
                                    nativeServiceIntent.setAction("ACTION_INCOMING_CALL_NOTIFICATION_EVENT");
                                    nativeServiceIntent.putExtra("autostarted", true);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        NotificationService.this.startForegroundService(nativeServiceIntent);
                                    } else {
                                        NotificationService.this.startService(nativeServiceIntent);
                                    }
                                    // Posts the full-screen notification, sets PushedCall to
                                    // NOTIFYING and starts the ringtone.
                                    sendNotification();
                                }
                            }

                        }

                    }

                    // The other event types are only logged.
                    if (notificationModel.getContacts() != null) {
                        Log.d(TAG, "PUSH NOTIFICATION RECEIVED - Contacts");
                    }
                    // Only the first prepaid entry is read, and its values are logged only when
                    // both are non-empty.
                    if (notificationModel.getPrepaid() != null && !notificationModel.getPrepaid().isEmpty()) {
                        Log.d(TAG, "PUSH NOTIFICATION RECEIVED - Prepaid");
                        NotificationModel.Prepaid prepaid = notificationModel.getPrepaid().get(0);
                        String increase = prepaid.getIncrease();
                        String units = prepaid.getUnits();
                        if (!TextUtils.isEmpty(increase) && !TextUtils.isEmpty(units)) {
                            Log.d(TAG, "Prepaid: increase= "+increase+" | units= "+units);
                        }
                    }

                    if (notificationModel.getCallHistory() != null) {
                        Log.d(TAG, "PUSH NOTIFICATION RECEIVED - Call History");
                    }
                    if (notificationModel.getVideoMessaging() != null) {
                        Log.d(TAG, "PUSH NOTIFICATION RECEIVED - Video messaging");
                    }
                    if (notificationModel.getProvisioning() != null) {
                        Log.d(TAG, "PUSH NOTIFICATION RECEIVED - Provisioning");
                    }

                }
            }
        } catch (Exception e) {
            // Catching here keeps any parsing or service failure from escaping the FCM callback,
            // and the message-type and notification-payload logging below still runs.
            Log.e(TAG, "Exception: "+e.getMessage());
        }

        // Get the message type
        String messageType = remoteMessage.getMessageType();
        if (!TextUtils.isEmpty(messageType)) {
            Log.d(TAG, "onMessageReceived message type: "+messageType);
        }

        // Check if message contains a notification payload.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // A notification payload is only logged; nothing is displayed from it here.
        if (notification != null) {
            Log.d(TAG, "onMessageReceived notification: "+notification);
            String body = notification.getBody();
            Log.d(TAG, "onMessageReceived notification body: "+body);

        }

    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
    }

    @Override
    public void onSendError(String s, Exception e) {
        super.onSendError(s, e);
    }

    // Called when a new FCM registration token is generated.
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "onNewToken FCM TOKEN received.");
        // The token is stored only when the engine and its configuration service exist and the
        // token is not empty; otherwise it is dropped.
        if ((Engine.getInstance() != null) && (Engine.getInstance().getConfigurationService() != null)) {
            if (!TextUtils.isEmpty(token)) {
                // store the new token
                Log.d(TAG, "Storing new FCM token into SharedPrefs.");
                Engine.getInstance().getConfigurationService().putString("IVES_FCM_TOKEN", token, true);
            }
        }
    }

    private boolean checkScreenLock() {
        try {
            KeyguardManager keyguardManager = (KeyguardManager) NotificationService.this.getSystemService(Context.KEYGUARD_SERVICE);
            // True only while the keyguard is locked. A missing service or any exception yields
            // false, which counts as unlocked.
            if (keyguardManager.isKeyguardLocked()) {
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred in "+"checkScreenLock()"+": "+e.getMessage());
        }
        return false;
    }

    private boolean checkDozeMode(){
        PowerManager myPM = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // isDeviceIdleMode exists from API 23, so older devices are always reported as not dozing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (myPM.isDeviceIdleMode());
        } else {
            // doze mode does not exist before API 23
            return false;
        }

    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Clears the number kept for the contact callback.
        caller = null;
    }

    /**
     * The lookup happens only when the READ_CONTACTS_PERMISSION setting is true. The callback is
     * registered only when the contact service is not yet ready, so if it is already ready no
     * callback runs and the notification keeps the raw number. The caller is stored in the field
     * so the callback can read it later.
     */
    private void checkIfContact(String caller) {
        Log.d(TAG,"checkIfContact for number: "+caller);
        // check if the number is a contact number
        if ((Engine.getInstance() != null)
                && (Engine.getInstance().getConfigurationService().getBoolean("READ_CONTACTS_PERMISSION", false) == true)) {
            this.caller = caller;
            // start the contact service if is not already started
            if (!Engine.getInstance().getContactService().isReady()) {
                // Start, callback registration and load happen in this order, so the callback is
                // in place before the load begins.
                Engine.getInstance().getContactService().start();
                NotificationService.ContactListPopulatedCallback contactLoaded = new NotificationService.ContactListPopulatedCallback();
                Engine.getInstance().getContactService().setOnEndLoadCallback(contactLoaded);
                Engine.getInstance().getContactService().load();
            }
        }

    }

    private void buildNotificationContent(String caller) {
        StringBuilder sb = new StringBuilder(FCMNotifications.pushNotificationDescription);
        // Example: with caller "1001", the content becomes the configured description, a space,
        // then "1001". A null caller appends the text "null".
        sb.append(" "+caller);
        incomingCallNotificationContent = sb.toString();
    }

    private void sendNotification() {

        // Used only for the log line below, since sendNotification is only called when the screen
        // is locked or the device is dozing.
        boolean presentActivityOnScreenLock = checkScreenLock();
        Log.d(TAG, "sendNotification called. checkScreenLock: "+presentActivityOnScreenLock);

        // Activity where the app is relaunched once the notification is clicked.
        Intent notificationIntent = new Intent(this, FCMNotifications.intentClass);
        // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP reuses an
        // existing instance of the target activity and removes the activities above it.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        notificationIntent.putExtra("action", 8);

        // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added
        // wherever it exists. FLAG_UPDATE_CURRENT with the fixed request code means each push
        // updates the same PendingIntent's extras instead of creating a new one.
        PendingIntent pendingIntent = null;
        // FLAG_IMMUTABLE is available from API 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            pendingIntent = PendingIntent.getActivity(this, REQUEST_CODE_ONE, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getActivity(this, REQUEST_CODE_ONE, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        // Records that the call is being shown through the locked-screen notification.
        if (pushedCall != null)
            pushedCall.setNotificationType(PushedCall.NOTIFICATION_TYPE.SCREEN_LOCKED);

        // The same PendingIntent serves as tap action and full-screen intent, so on a locked
        // screen the activity can be launched directly rather than only shown as a heads-up. The
        // one-element vibration pattern holds only the initial delay and so produces no vibration.
        notificationBuilder.setSmallIcon(FCMNotifications.notificationIcon)
                .setContentTitle(CONTENT_TITLE)
                .setContentText(incomingCallNotificationContent)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(soundUri)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVibrate(new long[]{0})
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(pendingIntent, true);

        NotificationManager notificationManager  = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Checking for use_full_screen_intent for android API 34
        Log.d(TAG, "application package name= "+APPLICATION_PACKAGE_NAME);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Without the full-screen intent permission on API 34 and later, the user is sent to
            // the settings screen to grant it. The notification is still posted right after,
            // before the user can act on that screen.
            if (!notificationManager.canUseFullScreenIntent()) {
                Intent intent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse(
                            "package:" + APPLICATION_PACKAGE_NAME));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    NotificationService.this.startActivity(intent);
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists with the same settings changes nothing,
            // so this runs on every push without effect after the first. High importance lets the
            // notification appear as heads-up.
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getResources().getString(R.string.incoming_call_notification_chanel_title)/*description*/, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Uses a fixed ID, so a new incoming-call notification replaces the previous one instead
        // of stacking.
        notificationManager.notify(FCMNotifications.notif_push_incoming_call_id, notificationBuilder.build());
        // NOTIFYING makes onMessageReceived drop further call pushes until something sets the
        // state back to ENDED or NONE.
        pushedCall.setCurrentCallState(PushedCall.CALL_STATE.NOTIFYING);
        // Play the associated ringtone
        startRingTone();

        // The notification was sent => reset the notification content.
        incomingCallNotificationContent = null;
    }

    private void startRingTone() {
        Log.d(TAG, "startRingTone: ");
        if ((Engine.getInstance() != null)) {
            Log.d(TAG, "startRingTone: Engine.getInstance() != null");
            if (Engine.getInstance().getSoundService() != null) {
                Log.d(TAG, "startRingTone: Engine.getInstance().getSoundService() != null");
                // Bluetooth audio is started before the ringtone, and both calls are skipped when
                // the engine or its sound service is missing.
                Engine.getInstance().getSoundService().startBluetoothAudio();
                Engine.getInstance().getSoundService().startRingTone();
            }
        }
    }

    /**
     * Runs when the contact service finishes loading, as registered in checkIfContact. It resolves
     * the stored caller number to a display name and rebuilds incomingCallNotificationContent with
     * it. The notification shows that name only if it has not yet been posted or handed to
     * NotificationCreator.
     */
    private class ContactListPopulatedCallback implements NgnCallbackFunc {

        @Override
        public void callback(Object object, Object[]... arrayOfObject) {
            // Ignores callbacks that do not come from an NgnContactService, and does nothing when
            // no caller number is stored.
            if ((object instanceof NgnContactService) && (Engine.getInstance() != null)) {
                if (!TextUtils.isEmpty(caller)) {
                    String remoteParty = caller;
                    NgnContact contact = Engine.getInstance().getContactService()
                            .getContactByPhoneNumber(remoteParty);

                    if (contact != null) {
                        // Example: first name "Ana" and last name "Roy" give "Ana Roy" for
                        // "firstname", and "Roy Ana" for "lastname" or any other value.
                        switch (FCMNotifications.contactListSortMethod) {
                            case "firstname" : mRemotePartyDisplayName = contact.getFirstName() + " " + contact.getLastName();
                                break;
                            case "lastname" : mRemotePartyDisplayName = contact.getLastName() + " " + contact.getFirstName();
                                break;
                            default: mRemotePartyDisplayName = contact.getLastName() + " " + contact.getFirstName();
                                break;
                        }


                    } else {
                        // Without a matching contact, the number itself becomes the display name,
                        // formatted with the "FR" region when formatToNationalNumber is set.
                        if (FCMNotifications.formatToNationalNumber) {
                            mRemotePartyDisplayName = NgnUriUtils.getDisplayName(remoteParty, true, "FR");
                        } else {
                            mRemotePartyDisplayName = NgnUriUtils.getDisplayName(remoteParty);
                        }

                    }

                    // An empty result falls back to the localized Unknown string.
                    if (NgnStringUtils.isNullOrEmpty(mRemotePartyDisplayName)) {
                        mRemotePartyDisplayName = getString(R.string.Unknown);
                    }

                    Log.d(TAG, "Phone number matches contact : " + mRemotePartyDisplayName);
                    buildNotificationContent(mRemotePartyDisplayName);
                }
            }
        }

    }

}
