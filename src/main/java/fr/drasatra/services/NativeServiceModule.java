/*
 * Holds the configuration that NativeService reads from static fields: the push-notification flag,
 * the application ID and the notification icon; a screen class is also stored. Values are gathered
 * in the Builder and copied into the static fields only when init() constructs an instance.
 */
package fr.drasatra.services;

public class NativeServiceModule {

    protected static boolean extra_push_notification_active;
    protected static String applicationID;
    protected static Class screenAVClass;

    protected static int notificationIcon;

    private NativeServiceModule( Builder builder) {
        NativeServiceModule.extra_push_notification_active = builder.extra_push_notification_active;
        NativeServiceModule.applicationID = builder.applicationID;
        NativeServiceModule.screenAVClass = builder.screenAVClass;
        NativeServiceModule.notificationIcon = builder.notificationIcon;
    }

    public static class Builder {

        private boolean extra_push_notification_active;
        private String applicationID;
        private Class screenAVClass;

        protected int notificationIcon;

        public Builder setExtra_push_notification_active( boolean extra_push_notification_active ) {
            this.extra_push_notification_active = extra_push_notification_active;
            return this;
        }

        public Builder setApplicationID( String applicationID ) {
            this.applicationID = applicationID;
            return this;
        }

        public Builder setScreenAVClass( Class screenAVClass ) {
            this.screenAVClass = screenAVClass ;
            return this;
        }

        public Builder setNotificationIcon( int notificationIcon ){
            this.notificationIcon = notificationIcon;
            return this;
        }

        /**
         * Each init() overwrites all four static fields, so setters left unset reset them to
         * false, null or 0.
         */
        public NativeServiceModule init() {
            return new NativeServiceModule(this);
        }
    }
}
