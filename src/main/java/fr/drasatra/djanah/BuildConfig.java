package fr.drasatra.djanah;

public final class BuildConfig {
    public static final String APPLICATION_ID = "fr.drasatra.djanah";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final boolean EXTRA_ADD_HISTORY_TO_CONTACT = true;
    public static final boolean EXTRA_AUTO_SHOW_KEYBOARD_IN_CALL = true;
    public static final boolean EXTRA_CALLCENTER_DETAILED_INFO = false;
    public static final boolean EXTRA_CALLCENTER_SERVICE = true;
    public static final boolean EXTRA_COMPETENCE_MEDIATYPE = false;
    public static final String EXTRA_CONTACT_LIST_SORT_METHOD = "lastname";
    public static final String EXTRA_DEFAULT_RUN_MODE = "PROD";
    public static final boolean EXTRA_EMERGENCY_LOCATION = false;
    public static final boolean EXTRA_FIRST_LAUNCH_VIEW = false;
    public static final boolean EXTRA_FORMAT_TO_NATIONAL_NUMBER = false;
    public static final boolean EXTRA_HTTP_DIGEST = false;
    public static final boolean EXTRA_IP_LOCATION = false;
    public static final String EXTRA_JS_INTERFACE_NAME = null;
    public static final String EXTRA_MOBAPP_URL = "mobapp.service.example";
    public static final String EXTRA_PROVISIONING_DOMAIN = "accountapi.service.example/provisioning/";
    public static final String EXTRA_PROVISIONING_DOMAIN_DEV = "account-api-eu.dev.vendor.example/provisioning/";
    public static final String EXTRA_PROVISIONING_DOMAIN_PRE_PROD = "accountapi.service.example:444/provisioning/";
    public static final boolean EXTRA_PUSH_NOTIFICATION = true;
    public static final boolean EXTRA_REMEMBER_LAST_TAB = true;
    public static final boolean EXTRA_SETTINGS_FORMAT_NUMBER = false;
    public static final boolean EXTRA_SIGNAL_LEVEL = true;
    public static final boolean EXTRA_SKILLS_SWITCH = false;
    public static final boolean EXTRA_SKILL_CHANGE_SCREEN_IN_CALL = false;
    public static final boolean EXTRA_TEXT_SETTINGS = true;
    public static final boolean EXTRA_VCO_MUTE = false;
    public static final boolean EXTRA_VIDEO_MAIL = true;
    public static final String FLAVOR = "djanah";
    public static final int VERSION_CODE = 7640;
    public static final String VERSION_NAME = "6.6.0";
}
