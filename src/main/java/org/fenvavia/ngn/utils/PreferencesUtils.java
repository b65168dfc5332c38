/*
 * Maps application preferences onto a configuration service by reflection over
 * NgnConfigurationEntry. Each public field whose name contains DEFAULT_ holds the default for the
 * field named the same without that prefix, and that field's name plus a trailing dot is the
 * storage key. getConfig and SetConfig convert between strings and the field's primitive type,
 * while setAppDefaultValues writes every missing default and then commits once. The theme lookup
 * picks a theme name (stored, derived from app_name, or the first known theme) and builds resource
 * identifiers from it. All state is static and is filled lazily by manageInstance.
 */
package org.fenvavia.ngn.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.R;
import org.fenvavia.ngn.services.INgnConfigurationService;

/**
 * Carries no per-instance state; its single private instance exists only so that running the
 * constructor fills the static fields below.
 */
public class PreferencesUtils {

    /**
     * Passed as the last argument of the put calls in setAppDefaultValues, which then persists all
     * of them with one explicit commit() call.
     */
    private static final boolean CONFIGURATION_AUTO_COMMIT = false;
    /**
     * Prefix of the fields holding default configuration values.
     */
    private static final String CONFIGURATION_DEFAULT_PREFIX = "DEFAULT_";
    /**
     * Theme names prefix.
     */
    public static final String THEME_PREFIX = "Theme";
    /**
     * Resource type names as passed to Resources.getIdentifier; frame animations and drawables
     * share the same type string.
     */
    public static final String RESSOURCE_TYPE_ANIMATION_FRAME = "drawable";
    public static final String RESSOURCE_TYPE_ANIMATION_TWEEN = "anim";
    public static final String RESSOURCE_TYPE_COLOR = "color";
    public static final String RESSOURCE_TYPE_DRAWABLE = "drawable";
    public static final String RESSOURCE_TYPE_LAYOUT = "layout";
    public static final String RESSOURCE_TYPE_MENU = "menu";
    public static final String RESSOURCE_TYPE_PREFERENCE = "xml";
    public static final String RESSOURCE_TYPE_STRING = "string";
    public static final String RESSOURCE_TYPE_STYLE = "style";
    /**
     * Name of the string resource whose text seeds the theme name when the stored name matches no
     * known theme.
     */
    public static final String APP_NAME = "app_name";

    /**
     * Gates the verbose per-field logging in setAppDefaultValues.
     */
    private static boolean D = false;

    /**
     * Instance.
     */
    private static PreferencesUtils _Instance = null;
    /**
     * Holder of the default configuration values.
     */
    private static final NgnConfigurationEntry mNgnConfigurationEntry = new NgnConfigurationEntry();
    /**
     * Configuration service instance.
     */
    private static INgnConfigurationService mConfigurationService = null;
    /**
     * Package name.
     */
    private static String mPackageName = null;
    /**
     * Current theme name suffix.
     */
    private static String mThemeNameSuffix = null;
    /**
     * Current theme name.
     */
    private static String mThemeName = null;
    /**
     * Does the default preferences already been set ?
     */
    private static boolean mHasDefaultPrefBeenSet = false;
    /**
     * Does the theme name already been set ?
     */
    private static boolean mHasThemeNameBeenSet = false;
    /**
     * Is this the first application launch ?
     */
    private static boolean mIsFirstLaunch = true;
    /**
     * Application context.
     */
    private static Context mContext = null;
    /**
     * TAG
     */
    private static String TAG = PreferencesUtils.class.getCanonicalName();

    /**
     * Set the instance for the class instanciation.
     * Set context and packageName values.
     */
    private PreferencesUtils() {
        // Fills the shared static fields; an exception is only logged and leaves them null, which
        // manageInstance then reports as a failure.
        Log.v(TAG, "Instancing Singleton.");
        try {
            mContext = NgnApplication.getInstance().getApplicationContext();
            mPackageName = NgnEngine.getInstance().getApplicationId();
            if ((mConfigurationService = NgnEngine.getInstance().getConfigurationService()) != null) {
                // Stored with a trailing dot like the keys derived from field names; an absent key
                // counts as a first launch.
                mIsFirstLaunch = mConfigurationService.getBoolean("IVES_IS_FIRST_LAUNCH.", true);
            } else {
                Log.i(TAG, "Init failed mConfigurationService null .");
            }
        } catch (Exception e) {
            Log.w(TAG, "Init failed " + e.getMessage());
        }
    }

    /**
     * Instanciate the class if nedded.
     */
    private static boolean manageInstance() {
        // Only the first call, or the first after a failed one, constructs; later calls reuse the
        // instance.
        if (_Instance == null) {
            Log.v(TAG, "Class needs instanciation.");
            _Instance = new PreferencesUtils();
        }
        // If construction left the service or package name null, the instance is dropped so that
        // the next call retries the whole construction; callers only log a false result and carry
        // on.
        if (mConfigurationService == null || mPackageName == null) {
            _Instance = null;
        }
        return (_Instance != null);
    }

    /**
     * Get a preference value.
     *
     * @param preference
     * @return String value
     */
    public static String getConfig(String preference) {
        String out = null;
        // An empty name returns null before any reflection; the name must not be null, since
        // equals is called on it.
        if (preference.equals("")) {
            return null;
        }
        if (!PreferencesUtils.manageInstance()) {
            Log.i(TAG, "getConfig : Class instanciation failed ");
        }
        try {
            // getFields lists public fields only. For each field DEFAULT_X the loop resolves field
            // X, and when X's name equals the request the key becomes "X." and is read with a
            // type-specific fallback. Example: a request for "X" with DEFAULT_X of type int
            // returns getInt("X.", 0) as a decimal string.
            Field[] fields = NgnConfigurationEntry.class.getFields();
            for (Field field : fields) {
                if (field.getName().contains(CONFIGURATION_DEFAULT_PREFIX)) {
                    String keyMethod = null; // Key string
                    try {
                        // replace removes every occurrence of the prefix, not just a leading one;
                        // a DEFAULT_ field with no matching plain field throws
                        // NoSuchFieldException and is skipped.
                        keyMethod = NgnConfigurationEntry.class.getField(field.getName().replace(CONFIGURATION_DEFAULT_PREFIX, "")).getName();
                        if (!keyMethod.equals(preference)) {
                            continue;
                        }
                        keyMethod = keyMethod + ".";
                    } catch (Exception e) {
                        Log.w(TAG, "getConfig Field is not available: " + field, e);
                        continue;
                    }
                    // The type is taken from the DEFAULT_ field; a type other than the five
                    // handled leaves out unchanged.
                    Class<?> type = field.getType(); // Field type
                    try {
                        if (type.equals(boolean.class)) { // Boolean
                            out = Boolean.toString(mConfigurationService.getBoolean(keyMethod, false));
                        } else if (type.equals(String.class)) { // String
                            out = mConfigurationService.getString(keyMethod, "");
                        } else if (type.equals(int.class)) { // Integer
                            out = Integer.toString(mConfigurationService.getInt(keyMethod, 0));
                        } else if (type.equals(long.class)) { // Long
                            out = Long.toString(mConfigurationService.getLong(keyMethod, 0L));
                        } else if (type.equals(float.class)) { // Float
                            out = Float.toString(mConfigurationService.getFloat(keyMethod, 0F));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "getConfig: An error has occured while getting preference.", e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getConfig: An error has occured while getting  preference.", e);
        }
        Log.d(TAG, "getConfig [" + preference + "]=[" + out + "]");
        // Null when no field maps to the name or the read threw; a key with no stored value yields
        // false, 0 or an empty string, not the field's default.
        return out;
    }

    /**
     * Store a preference value in the configuration file.
     *
     * @param preference
     * @param value
     * @return true if the preference value has been stored correctly.
     */
    public static boolean SetConfig(String preference, String value) {
        boolean out = false;
        Log.d(TAG, "SetConfig [" + preference + "]=[" + value + "]");
        // An empty name is rejected before any reflection; the name must not be null.
        if (preference.equals("")) {
            return false;
        }
        if (!PreferencesUtils.manageInstance()) {
            Log.i(TAG, "SetConfig : Class instanciation failed ");
        }
        try {
            Field[] fields = NgnConfigurationEntry.class.getFields();
            for (Field field : fields) {
                if (field.getName().contains(CONFIGURATION_DEFAULT_PREFIX)) {
                    String keyMethod = null; // Key string
                    try {
                        keyMethod = NgnConfigurationEntry.class.getField(field.getName().replace(CONFIGURATION_DEFAULT_PREFIX, "")).getName();
                        if (!keyMethod.equals(preference)) {
                            continue;
                        }
                        keyMethod = keyMethod + ".";
                    } catch (Exception e) {
                        Log.w(TAG, "SetConfig Field is not available: " + field, e);
                        continue;
                    }
                    Class<?> type = field.getType(); // Field type
                    try {
                        if (type.equals(boolean.class)) { // Boolean
                            // Case-insensitive match against a fixed set of affirmative words and
                            // "1"; anything else, including "0" or an unknown word, stores false.
                            final boolean KEY_VALUE = (value.equalsIgnoreCase("true") ||
                                    value.equalsIgnoreCase("t") ||
                                    value.equalsIgnoreCase("yes") ||
                                    value.equalsIgnoreCase("y") ||
                                    value.equalsIgnoreCase("sure") ||
                                    value.equalsIgnoreCase("aye") ||
                                    value.equalsIgnoreCase("oui") ||
                                    value.equalsIgnoreCase("vrai") ||
                                    value.equalsIgnoreCase("1")) ? true : false;
                            // Each put in this method passes true as its last argument, whereas
                            // setAppDefaultValues passes CONFIGURATION_AUTO_COMMIT and commits
                            // once at the end.
                            out = mConfigurationService.putBoolean(keyMethod, KEY_VALUE, true);
                        } else if (type.equals(String.class)) { // String
                            out = mConfigurationService.putString(keyMethod, value, true);
                        } else if (type.equals(int.class)) { // Integer
                            // A value that does not parse throws NumberFormatException, which the
                            // catch below logs, leaving out false.
                            final int KEY_VALUE = Integer.parseInt(value);
                            out = mConfigurationService.putInt(keyMethod, KEY_VALUE, true);
                        } else if (type.equals(long.class)) { // Long
                            final long KEY_VALUE = Long.parseLong(value);
                            out = mConfigurationService.putLong(keyMethod, KEY_VALUE, true);
                        } else if (type.equals(float.class)) { // Float
                            final float KEY_VALUE = Float.parseFloat(value);
                            out = mConfigurationService.putFloat(keyMethod, KEY_VALUE, true);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "SetConfig An error has occured while setting preference.", e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "SetConfig An error has occured while setting preference.", e);
        }
        // The result of the matched put, or false when no field matched or a step threw.
        return out;
    }

    /**
     * Set default values for the application preferences.
     */
    public static void setAppDefaultValues() {
        if (!PreferencesUtils.manageInstance()) {
            Log.i(TAG, "setAppDefaultValues : Class instanciation failed ");
        }
        // Runs at most once per process after a successful commit; if the commit fails, the flag
        // stays false and the whole pass is repeated on the next call.
        if (!mHasDefaultPrefBeenSet) {
            try {
                Field[] fields = NgnConfigurationEntry.class.getFields();
                // Keeps the previous key when the current one cannot be resolved
                String keyMethod = null;
                for (Field field : fields) {
                    if (field.getName().contains(CONFIGURATION_DEFAULT_PREFIX)) {
                        try {
                            keyMethod = NgnConfigurationEntry.class.getField(field.getName().replace(CONFIGURATION_DEFAULT_PREFIX, "")).getName() + ".";
                            if (D) {
                                Log.v(TAG, "Putting default value for key : " + keyMethod);
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "Field is not available: " + field, e);
                        }
                        Class<?> type = field.getType();
                        if (D) {
                            Log.v(TAG, "Field type : " + type);
                        }
                        try {
                            if (type.equals(boolean.class)) { // Boolean
                                // Reads the default from the shared holder, asks the service with
                                // it as the fallback and writes the result back, so a stored value
                                // is kept and only an absent key gets the default. Example:
                                // default 5 and stored 8 writes 8; nothing stored writes 5.
                                boolean fieldValue = field.getBoolean(mNgnConfigurationEntry);
                                if (D) {
                                    Log.v(TAG, "Getting field value : " + fieldValue + ".");
                                }
                                fieldValue = mConfigurationService.getBoolean(keyMethod, fieldValue);
                                if (D) {
                                    Log.v(TAG, "Setting field value : " + fieldValue + ".");
                                }
                                mConfigurationService.putBoolean(keyMethod, fieldValue, CONFIGURATION_AUTO_COMMIT);
                            } else if (type.equals(String.class)) { // String
                                // String.valueOf turns a null default into the text "null".
                                String fieldValue = String.valueOf(field.get(mNgnConfigurationEntry));
                                if (D) {
                                    Log.v(TAG, "Getting field value : " + fieldValue + ".");
                                }
                                fieldValue = mConfigurationService.getString(keyMethod, fieldValue);
                                if (D) {
                                    Log.v(TAG, "Setting field value : " + fieldValue + ".");
                                }
                                mConfigurationService.putString(keyMethod, fieldValue, CONFIGURATION_AUTO_COMMIT);
                            } else if (type.equals(int.class)) { // Integer
                                int fieldValue = field.getInt(mNgnConfigurationEntry);
                                if (D) {
                                    Log.v(TAG, "Getting field value : " + fieldValue + ".");
                                }
                                fieldValue = mConfigurationService.getInt(keyMethod, fieldValue);
                                if (D) {
                                    Log.v(TAG, "Setting field value : " + fieldValue + ".");
                                }
                                mConfigurationService.putInt(keyMethod, fieldValue, CONFIGURATION_AUTO_COMMIT);
                            } else if (type.equals(long.class)) { // Long
                                long fieldValue = field.getLong(mNgnConfigurationEntry);
                                if (D) {
                                    Log.v(TAG, "Getting field value : " + fieldValue + ".");
                                }
                                fieldValue = mConfigurationService.getLong(keyMethod, fieldValue);
                                if (D) {
                                    Log.v(TAG, "Setting field value : " + fieldValue + ".");
                                }
                                mConfigurationService.putLong(keyMethod, fieldValue, CONFIGURATION_AUTO_COMMIT);
                            } else if (type.equals(float.class)) { // Float
                                float fieldValue = field.getFloat(mNgnConfigurationEntry);
                                if (D) {
                                    Log.v(TAG, "Getting field value : " + fieldValue + ".");
                                }
                                fieldValue = mConfigurationService.getFloat(keyMethod, fieldValue);
                                if (D) {
                                    Log.v(TAG, "Setting field value : " + fieldValue + ".");
                                }
                                mConfigurationService.putFloat(keyMethod, fieldValue, CONFIGURATION_AUTO_COMMIT);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "An error has occured while setting default preference.", e);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "An error has occured while setting default preference.", e);
            }
            // Only a successful commit marks the defaults as set and clears the first-launch flag.
            if (PreferencesUtils.commit()) {
                mHasDefaultPrefBeenSet = true;
                Log.i(TAG, "Terminating installation.");
                manageFirstLaunch();
            }
        }
    }

    /**
     * Get a ressource ID from the current theme.
     *
     * @return int
     */
    public static int getRessourceIdFromTheme(String ressourceName, String ressourceType) {
        // Example: theme "ThemeElioz" and name "Logo" build the ID "elioz_logo". The result is -1
        // when the lookup throws or lacks a context, resources or package name, and otherwise
        // comes from getIdentifier.
        int out = -1;
        if (!PreferencesUtils.manageInstance()) {
            Log.i(TAG, "getRessourceIdFromTheme: Class instanciation failed ");
        }
        // replace strips every occurrence of "Theme", not just the leading one.
        String theme = getThemeName().replace(THEME_PREFIX, "");
        final String ID = (theme + "_" + ressourceName).toLowerCase();
        Log.v(TAG, "Ressource ID requested for : " + ID);
        try {
            out = getRessourceId(ID, ressourceType);
        } catch (Exception e) {
            Log.i(TAG, "An error has occured while getting theme ressource.", e);
        }
        return out;
    }

    /**
     * Call the Configuration Service commit() method and output an error if it failed.
     *
     * @return false if it failed otherwise true.
     */
    private static boolean commit() {
        boolean out = mConfigurationService.commit();
        if (!out) {
            Log.e(TAG, "Commit default configuration failed. " + "Preferences and Theme settings may not be accurate.");
        }
        return out;
    }

    /**
     * Resolves a resource name to its identifier in the application package. Returns -1 when the
     * context, the resources or the package name is missing, or when a step throws; otherwise it
     * returns what getIdentifier gives, which is 0 for an unknown name. The context is refilled
     * here on demand, but the package name is only set by the constructor, so a call before
     * manageInstance has succeeded yields -1.
     */
    public static int getRessourceId(String id, String type) {
        int out = -1;
        try {
            if (mContext == null) {
                mContext = NgnApplication.getInstance().getApplicationContext();
            }
            if (mContext != null) {
                Resources res = mContext.getResources();
                if (res != null) {
                    if (mPackageName != null) {
                        out = res.getIdentifier(id, type, mPackageName);
                        Log.v(TAG, "Ressource ID requested for " + id + " (type : " + type + ") : " + out);
                        return out;
                    }
                }
                Log.e(TAG, "Error getResources is NULL");
            } else {
                Log.e(TAG, "Error MainActivity is NULL");
            }
        } catch (Exception e) {
            Log.i(TAG, "An error has occured while getting ressource id for : " + id, e);
        }
        return out;
    }

    /**
     * Set the current theme name
     */
    private static void setThemeName() {
        // Order of choice: a stored name equal to a known theme ignoring case; else a name built
        // from app_name that matches one; else the first entry of getThemesNames. The last two are
        // stored and committed.
        if (!PreferencesUtils.manageInstance()) {
            Log.i(TAG, "setThemeName: Class instanciation failed ");
        }
        ArrayList<String> tab = PreferencesUtils.getThemesNames();
        try {
            // The fallback "ThemeDefault" is not in the known list, so an absent key falls through
            // to the app_name derivation.
            mThemeName = mConfigurationService.getString("GENERAL_THEME_NAME.", "ThemeDefault");
            Log.d(TAG, "mThemeName = " + mThemeName);
            if (mThemeName != null) {
                for (String theme : tab) {
                    // A stored name that matches only when case is ignored is kept in its stored
                    // spelling.
                    if (mThemeName.equalsIgnoreCase(theme)) {
                        Log.v(TAG, "Current Theme name already set :" + mThemeName);
                        mHasThemeNameBeenSet = true;
                        return;
                    }
                }
                Log.w(TAG, "Default preferences hasn't been set. " + "Default Theme name will be extracted from app_name.xml value.");
                final int REF_THEME = PreferencesUtils.getRessourceId(APP_NAME, RESSOURCE_TYPE_STRING);
                // If the lookup gave 0 or -1, getString throws Resources.NotFoundException, and an
                // empty app_name makes charAt(0) throw; either exception lands in the catch and
                // then in the first-entry fallback.
                mThemeNameSuffix = mContext.getString(REF_THEME);
                // Spaces are removed first, so trim only drops other whitespace at the ends.
                mThemeNameSuffix = mThemeNameSuffix.replace(" ", "");
                mThemeNameSuffix = mThemeNameSuffix.trim();
                mThemeNameSuffix = mThemeNameSuffix.toLowerCase();
                String first = mThemeNameSuffix.charAt(0) + "";
                first = first.toUpperCase();
                // The regex "." matches the first character, which is replaced by "Theme" plus
                // that character in upper case. Example: app_name "Can VRS" becomes "canvrs", then
                // "ThemeCanvrs". This matches "ThemeCanVRS" below when case is ignored, and the
                // list spelling is stored.
                mThemeName = mThemeNameSuffix.replaceFirst(".", THEME_PREFIX + first);
                Log.v(TAG, "Current default Theme by app_name name is : " + mThemeName);
                for (String theme : tab) {
                    if (mThemeName.equalsIgnoreCase(theme)) {
                        mThemeName = theme;
                        Log.v(TAG, "Current default Theme is valid, name : " + mThemeName);
                        mConfigurationService.putString("GENERAL_THEME_NAME.", mThemeName, true);
                        mHasThemeNameBeenSet = true;
                        if (!mConfigurationService.commit()) {
                            Log.e(TAG, "Failed to commit() configuration");
                        }
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "An error has occured while setting theme name." + e.getMessage());
        }
        // Reached when no known theme matched or an exception was caught.
        mThemeName = tab.get(0);
        mConfigurationService.putString("GENERAL_THEME_NAME.", mThemeName, true);
        mHasThemeNameBeenSet = true;
        if (!mConfigurationService.commit()) {
            Log.e(TAG, "Failed to commit() configuration");
        }
    }

    /**
     * Get all Themes names
     *
     * @return ArrayList<String>
     */
    public static ArrayList<String> getThemesNames() {
        // Built afresh on each call, so a caller may modify the returned list; its first entry is
        // the fallback theme in setThemeName.
        ArrayList<String> themes = new ArrayList<String>();
        themes.add("ThemeDjanah");
        themes.add("ThemeElioz");
        themes.add("ThemeVADorange");
        themes.add("Themedpii");
        themes.add("ThemeCanVRS");
        themes.add("ThemeIsmaani");
        return themes;
    }

    /**
     * Get current theme name.
     *
     * @return String mThemeName
     */
    public static String getThemeName() {
        // The name is resolved once per process; after that the stored value is read on each call,
        // with the cached name as fallback.
        if (!mHasThemeNameBeenSet) {
            setThemeName();
        }
        return mConfigurationService.getString("GENERAL_THEME_NAME.", mThemeName);
    }

    /**
     * Get current theme ressource ID.
     *
     * @return int
     */
    public static int getThemeResId() {
        // Style resource named exactly as the theme, for example ThemeElioz.
        return PreferencesUtils.getRessourceId(getThemeName(), RESSOURCE_TYPE_STYLE);
    }

    /**
     * Get full current Preferences ressource ID.
     *
     * @return int
     */
    public static int getThemePreferencesResId() {
        // Example: ThemeElioz gives the style ThemeElioz_preferences.
        return PreferencesUtils.getRessourceId(getThemeName() + "_preferences", RESSOURCE_TYPE_STYLE);
    }

    /**
     * Get current AppCompat theme ressource ID.
     *
     * @return int
     */
    public static int getThemeAppCompatResId() {
        // Uses a fixed style name that does not depend on the current theme.
        return PreferencesUtils.getRessourceId("AppCompatTheme", RESSOURCE_TYPE_STYLE);
    }

    /**
     * Clears the first-launch flag in memory and in storage; setAppDefaultValues calls it after
     * its defaults are committed.
     */
    public static void manageFirstLaunch() {
        mIsFirstLaunch = false;
        mConfigurationService.putBoolean("IVES_IS_FIRST_LAUNCH.", false, true);
    }

    /**
     * Stores the given version and the stack revision, which is read from a string resource, each
     * put with true as its last argument.
     */
    public static void setVersions(String version) {
        mConfigurationService.putString("IVES_DJANAH_VERSION.", version, true);
        mConfigurationService.putString("IVES_STACK_VERSION.", mContext.getString(R.string.fenvavia_revision), true);
    }
}
