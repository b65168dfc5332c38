/*
 * Holds screen configuration for the package in protected static fields: Class objects, integer
 * IDs, a remember-last-tab flag and strings for the exit alert dialog and a URL. Callers fill a
 * Builder through chained setters, then call init(), which passes the builder to the private
 * constructor. The constructor copies every builder value into the static fields. Because those
 * fields belong to the class, the values from the most recent init() call apply to every instance
 * and to any code that reads the fields.
 */
package fr.drasatra.screen;

/**
 * Module screenService
 * Information about the Screens
 * Action performed on the Screens
 */

public class ScreenServiceModule {

    /**
     * These statics are shared class-wide and are written only by the constructor. Until the first
     * init(), the Class and String fields are null, the ints are 0 and the boolean is false.
     */
    protected static Class classScreenAV;
    protected static Class classDialer;
    protected static Class classLogin;
    protected static Class classMain;
    protected static Class classContacts;
    protected static Class classHistory;
    protected static Class classVideoMail;
    protected static Class classBooking;
    /**
     * Takes whatever int the builder was given. It is not fixed here, despite its constant-style
     * name.
     */
    protected static int ACTION_NONE;
    protected static boolean rememberLastTab;
    protected static int mainLayoutID;
    protected static int exitAlertDialogThemeID;
    protected static String exitAlertDialogText;
    protected static String exitAlertDialogYes;
    protected static String exitAlertDialogNo;
    protected static String mobappURL;

    /**
     * Private, so init() is the only way in. Each call overwrites all sixteen statics, including
     * ones the builder never set, which reset to null, 0 or false. For example, building once with
     * setRememberLastTab(true) and then again without that setter leaves rememberLastTab false.
     */
    private ScreenServiceModule(Builder builder){
        this.classScreenAV = builder.classScreenAV;
        this.classDialer = builder.classDialer;
        this.classLogin = builder.classLogin;
        this.classMain = builder.classMain;
        this.classContacts = builder.classContacts;
        this.classHistory = builder.classHistory;
        this.classVideoMail = builder.classVideoMail;
        this.classBooking = builder.classBooking;
        this.ACTION_NONE = builder.ACTION_NONE;
        this.rememberLastTab = builder.rememberLastTab;
        this.mainLayoutID = builder.mainLayoutID;
        this.exitAlertDialogThemeID = builder.exitAlertDialogThemeID;
        this.exitAlertDialogText = builder.exitAlertDialogText;
        this.exitAlertDialogYes = builder.exitAlertDialogYes;
        this.exitAlertDialogNo = builder.exitAlertDialogNo;
        // The builder's mobAppURL is stored in the differently cased static mobappURL.
        this.mobappURL = builder.mobAppURL;
    }

    /**
     * Builder. Use this Builder to instantiate ScreenService Module with the classes to use
     */
    public static class Builder {
        /**
         * Each builder field stays at its Java default unless its setter is called, and that
         * default is what init() copies into the statics.
         */
        private Class classScreenAV;
        private Class classDialer;
        private Class classLogin;
        private Class classMain;
        private Class classContacts;
        private Class classHistory;
        private Class classVideoMail;
        private Class classBooking;
        private int ACTION_NONE;
        private boolean rememberLastTab;
        private int mainLayoutID;
        private int exitAlertDialogThemeID;
        protected String exitAlertDialogText;
        protected String exitAlertDialogYes;
        protected String exitAlertDialogNo;
        protected String mobAppURL;

        /**
         * Each setter stores its argument without checking it, so null is accepted. It returns the
         * same builder, so calls can be chained in any order, and a repeated call keeps the last
         * value.
         */
        public Builder setClassScreenAV(Class cls){
            this.classScreenAV = cls;
            return this;
        }

        public Builder setClassDialer(Class cls){
            this.classDialer = cls;
            return this;
        }

        public Builder setClassLogin(Class cls){
            this.classLogin = cls;
            return this;
        }

        public Builder setClassMain(Class cls){
            this.classMain = cls;
            return this;
        }

        public Builder setClassContacts(Class cls){
            this.classContacts = cls;
            return this;
        }

        public Builder setClassHistory(Class cls){
            this.classHistory = cls;
            return this;
        }

        public Builder setClassVideoMail(Class cls){
            this.classVideoMail = cls;
            return this;
        }

        public Builder setClassBooking(Class cls){
            this.classBooking = cls;
            return this;
        }

        public Builder setACTION_NONE(int none){
            this.ACTION_NONE = none;
            return this;
        }

        public Builder setRememberLastTab(boolean remember){
            this.rememberLastTab = remember;
            return this;
        }

        public Builder setMainLayoutID(int layout){
            this.mainLayoutID = layout;
            return this;
        }

        public Builder setExitAlertDialogThemeID(int theme){
            this.exitAlertDialogThemeID = theme;
            return this;
        }

        public Builder setExitAlertDialogText(String str){
            this.exitAlertDialogText = str;
            return this;
        }

        public Builder setExitAlertDialogYes(String str){
            this.exitAlertDialogYes = str;
            return this;
        }

        public Builder setExitAlertDialogNo(String str){
            this.exitAlertDialogNo = str;
            return this;
        }

        /**
         * Sets the value that the constructor copies into mobappURL.
         */
        public Builder setMobAppURL(String url){
            this.mobAppURL = url;
            return this;
        }

        /**
         * Nothing is checked before construction. This call writes the static configuration, and a
         * later init() on any builder replaces it.
         */
        public ScreenServiceModule init(){
            return new ScreenServiceModule(this);
        }
    }

}
