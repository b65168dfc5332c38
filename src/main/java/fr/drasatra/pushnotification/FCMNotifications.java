package fr.drasatra.pushnotification;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Push notification module - settings are kept in static fields
 * To create, do builder pattern
 * e.g.: new FCMNotifications.FCMNotificationsBuilder().init();
 */
public class FCMNotifications {

    /**
     * NotificationCreator reads these static fields directly. Each init() overwrites all of them,
     * and values never set stay null, 0 or false.
     */
    protected static Class intentClass;
    protected static Class screenAVClass;

    /**
     * The id passed to notify(). It stays 0 if setNotificationID() is never called.
     */
    protected static int notif_push_incoming_call_id;
    /**
     * Held in a static field for the life of the process.
     */
    protected static Context appContext;
    protected static String pushNotificationTitle;
    protected static String pushNotificationDescription;
    protected static int notificationIcon;
    protected static String contactListSortMethod;

    protected static boolean formatToNationalNumber;
    protected static Class trampolineActivity;

    /**
     * NotificationCreator copies this into a static final when that class is initialized. It must
     * therefore be set before NotificationCreator is first loaded, and later changes are not seen.
     */
    protected static String applicationPackageName;
    protected static Bitmap notificationLargeIcon;



    /**
     * Constructor of FCMNotifications
     *
     * @param builder FCM builder with corresponding variables to instantiate the FCMNotifications module
     */
    private FCMNotifications(FCMNotificationsBuilder builder) {
        FCMNotifications.intentClass = builder.intentClass;
        FCMNotifications.screenAVClass = builder.screenAVClass;
        FCMNotifications.notif_push_incoming_call_id = builder.notificationID;
        FCMNotifications.appContext = builder.context;
        FCMNotifications.pushNotificationTitle = builder.title;
        FCMNotifications.pushNotificationDescription = builder.desc;
        FCMNotifications.notificationIcon = builder.notificationIcon;
        FCMNotifications.contactListSortMethod = builder.contactListSortMethod;
        FCMNotifications.formatToNationalNumber = builder.formatToNationalNumber;
        FCMNotifications.trampolineActivity = builder.trampolineActivity;
        FCMNotifications.applicationPackageName = builder.applicationPackageName;
        FCMNotifications.notificationLargeIcon = builder.notificationLargeIcon;
    }

    /**
     * Builder Pattern for FCMNotifications class
     */
    public static class FCMNotificationsBuilder {
        private Class intentClass;
        private Class screenAVClass;

        private int notificationID;
        private Context context;
        private String title;
        private String desc;
        private int notificationIcon;
        private String contactListSortMethod;
        private boolean formatToNationalNumber;
        private Class trampolineActivity;
        private String applicationPackageName;
        private Bitmap notificationLargeIcon;

        /* Set the destination activity by default to open on notification click*/
        public FCMNotificationsBuilder setIntentClass(Class intentClass) {
            // Target of the full-screen intent, launched with CLEAR_TOP and NEW_TASK.
            this.intentClass = intentClass;
            return this;
        }

        /* Used for differentiating push notifications */
        public FCMNotificationsBuilder setNotificationID(int notificationID) {
            // For Engine.closeNotification() to remove the notification, this must equal
            // Engine.NOTIF_PUSH_INCOMING_CALL.
            this.notificationID = notificationID;
            return this;
        }

        /* Set context to be used */
        public FCMNotificationsBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        /* Set title to be shown in notification */
        public FCMNotificationsBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        /* Set description to be shown in notification */
        public FCMNotificationsBuilder setDesc(String desc) {
            this.desc = desc;
            return this;
        }

        /* Set the little icon to be used for notifications */
        public FCMNotificationsBuilder setNotificationIcon(int notificationIcon) {
            // Drawable resource id used as the small icon.
            this.notificationIcon = notificationIcon;
            return this;
        }

        /* Set the method by which the contact list will be sorted */
        public FCMNotificationsBuilder setContactListSortMethod(String contactListSortMethod) {
            this.contactListSortMethod = contactListSortMethod;
            return this;
        }

        /* Set if the phone number should be transformed to national format */
        public FCMNotificationsBuilder setFormatToNationalNumber(boolean formatToNationalNumber) {
            this.formatToNationalNumber = formatToNationalNumber;
            return this;
        }

        /* Set the large icon to be used for notifications */
        public FCMNotificationsBuilder setNotificationLargeIcon(Bitmap notificationLargeIcon) {
            this.notificationLargeIcon = notificationLargeIcon;
            return this;
        }

        /* Set the class to be used to start screen audio / video call */
        public FCMNotificationsBuilder setScreenAVClass(Class screenAVClass) {
            this.screenAVClass = screenAVClass;
            return this;
        }

        /* Set trampolineActivity class to be used for the Trampoline intent */
        public FCMNotificationsBuilder setTrampolineActivity(Class trampolineActivity) {
            // Target of the notification's answer action.
            this.trampolineActivity = trampolineActivity;
            return this;
        }

        /* Set application package name, used to open the full screen intent settings */
        public FCMNotificationsBuilder setApplicationPackageName(String applicationPackageName) {
            // Forms the "package:" URI of the full-screen-intent settings page on Android 14 and
            // later.
            this.applicationPackageName = applicationPackageName;
            return this;
        }

        /**
         * Use Builder arguments to create and initialize the module
         *
         * @return instance of the module
         */
        public FCMNotifications init() {
            // The instance holds no state; calling init() is what publishes the settings.
            return new FCMNotifications(this);
        }
    }

}
