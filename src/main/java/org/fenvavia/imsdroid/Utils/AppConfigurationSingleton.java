package org.fenvavia.imsdroid.Utils;

/**
 * Singleton class to use to get statics values and use a context for an App
 */
public class AppConfigurationSingleton {

    private static final String TAG = AppConfigurationSingleton.class.getCanonicalName();
    private String appName;

    /**
     * Section to put app constante
     */
    public static final int MENU_ITEM_FIRST_ID = 1;
    public static final int MENU_ITEM_SECOND_ID = 2;
    public static final int MENU_ITEM_THIRD_ID = 3;
    public static final int MENU_ITEM_FOURTH_ID = 4;

    public static final String EVENT_NAME_CONTACT_LIST_UPDATED_FROM_SERVERS = "event-name-contact-list-updated-from-servers";

    public static final String EVENT_USER_SKILL_RECEIVED = "event-user-skill-received";
    public static final String SET_SKILL_REQUEST_SUCCESS = "event-set-skill-request-success";
    public static final String SET_SKILL_REQUEST_ERROR = "event-set-skill-request-error";

    /**
     * Static holder for singleton
     */
    private static class AppConfigurationSingletonHolder {
        /**
         * The holder class is loaded only on the first getInstance call, giving lazy, thread-safe
         * creation without locking.
         */
        private static final AppConfigurationSingleton instance = new AppConfigurationSingleton();
    }

    /**
     * Private constructor to avoid multiple instances
     */
    private AppConfigurationSingleton (){}

    /**
     * Getter to get the instance to be static
     * @return static instance of AppConfigurationSingleton
     */
    public static AppConfigurationSingleton getInstance(){
        return AppConfigurationSingletonHolder.instance;
    }

    /**
     * Must be called before any feature query; until then appName is null and every query throws
     * NullPointerException. Lowercasing here lets the later equals("tcalls") checks ignore the
     * caller's case. It uses the default locale, which changes how some letters lowercase.
     */
    public void setAppName(String p_appName){
        this.appName = p_appName.toLowerCase();
    }

    /**
     * Method which give info about draft sending on early media signalisation
     * @return Boolean representing if the draft must be send during early media signalisation
     */
    public Boolean sendT140DraftOnEarlyMedia(){

        //Tcalls does not send the T140 draft during early media
        if(this.appName.equals("tcalls"))
            return false;
        else
            return true;
    }

    /**
     * Mthod which give info about context menu existance
     * @return Boolean representing the existance of a context menu in the app
     */
    public Boolean hasContextMenu(){

        //Tcalls uses a context menu
        if(this.appName.equals("tcalls"))
            return  true;
        else
            return false;
    }

    public boolean isT140BellAlertAllowed() {
        if(this.appName.equals("tcalls"))
            return  true;
        else
            return false;
    }

    public boolean isAudioBubbleAllowed() {
        if(this.appName.equals("tcalls"))
            return  true;
        else
            return false;
    }

    /**
     * The inverse of the tcalls flags: every app except tcalls gets the side bar.
     */
    public boolean isSideBarMenuAllowed() {
        return !this.appName.equals("tcalls");
    }

    public boolean isMediaDirectionAllowed() {
        if(this.appName.equals("tcalls"))
            return  true;
        else
            return false;
    }

    public boolean hasSpecificListPreferenceDisplay() {
        if(this.appName.equalsIgnoreCase("elioz"))
            return true;
        else
            return false;
    }

    /**
     * True only for elioz and djanah, in any letter case.
     */
    public boolean getCallCenterOpeningHours(){
        if(this.appName.equalsIgnoreCase("elioz") || this.appName.equalsIgnoreCase("djanah"))
            return true;
        else
            return false;
    }

}
