/*
 * Base activity for fragment-hosting screens that ties them to the engine's screen service. Each
 * instance carries a screen type and id, and back() hands navigation to the screen service taken
 * from the Engine singleton at construction. Key presses go first through the static
 * processKeyDown, which acts on the screen service's current screen rather than on this instance;
 * only keys it leaves unhandled reach the platform. onResume reports SIP validity to
 * UtilsNetworkBroadcast. Settings subclasses register widgets with addConfigurationListener so
 * that any edit raises mComputeConfiguration. The ...OnUiThread helpers post through mHanler,
 * which this class never assigns, so a subclass must set it before calling them.
 */
package org.fenvavia.imsdroid.Utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import fr.drasatra.djanah.CustomAlertDialog;
import fr.drasatra.djanah.R;
import fr.drasatra.engine.Engine;
import fr.drasatra.screen.BaseScreen;
import fr.drasatra.screen.BaseScreen.SCREEN_TYPE;
import fr.drasatra.screen.IBaseScreen;
import fr.drasatra.screen.IScreenService;

import org.fenvavia.imsdroid.Screens.AppCompatBaseScreen;
import org.fenvavia.imsdroid.Screens.ScreenAV;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.fenvavia.ngn.utils.PreferencesUtils;

/*
    Une classe utilitaire générique pour étendre FragmentActivity et
    implèmente le IbaseScreen.

 */

public abstract class FragmentBaseScreen extends FragmentActivity implements IBaseScreen {

    private static final String TAG = AppCompatBaseScreen.class.getCanonicalName();


    /**
     * processKeyDown reads this value through getType to choose how keys are handled, and
     * setScreenType can change it after construction.
     */
    protected BaseScreen.SCREEN_TYPE mType;
    protected String mId;
    protected Handler mHanler;
    protected final IScreenService mScreenService;
    /**
     * Every listener added through addConfigurationListener sets this flag to true. Nothing in
     * this class clears it, so it stays true from the first edit until a subclass resets it.
     */
    protected boolean mComputeConfiguration;
    private final INgnSipService mBaseScreenSipService;

    /**
     * Both services are fetched from the Engine singleton once, here, so the Engine must exist
     * before any screen is constructed.
     */
    protected FragmentBaseScreen(SCREEN_TYPE type, String id) {
        super();

        mType = type;
        mId = id;
        mScreenService = ((Engine) Engine.getInstance()).getScreenService();
        mBaseScreenSipService = ((Engine)Engine.getInstance()).getSipService();
    }

    protected FragmentBaseScreen(SCREEN_TYPE type, String id, boolean haveNetworkRecv) {
        super();

        mType = type;
        mId = id;
        mScreenService = ((Engine) Engine.getInstance()).getScreenService();
        mBaseScreenSipService = ((Engine)Engine.getInstance()).getSipService();
    }

    protected Engine getEngine() {
        return ((Engine) Engine.getInstance());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The theme is applied before the layout is inflated because views take their attributes from
     * the theme active at inflation. Setting it afterwards would leave this layout styled by the
     * previous theme.
     */
    @Override
    public void setContentView(int resID) {
        int res = PreferencesUtils.getThemeAppCompatResId();
        setTheme(res);
        super.setContentView(resID);
    }

    /**
     * A true result from processKeyDown means the key is consumed. Otherwise the default activity
     * handling runs; for example, back on a DIALER_T screen gets the platform's normal back
     * behaviour.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (!processKeyDown(keyCode,event)) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * The notification is sent on every resume, before super.onResume, so the broadcast state is
     * refreshed each time a screen returns to the foreground.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "Sip service is valid :" + mBaseScreenSipService.isValid());
        if (mBaseScreenSipService.isValid()) {
            UtilsNetworkBroadcast.NotifStateOK();
        } else {
            UtilsNetworkBroadcast.NotifStateKO();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public SCREEN_TYPE getType() {
        return mType;
    }

    public void setScreenType(SCREEN_TYPE screen_type){
        mType = screen_type;
    }

    @Override
    public boolean hasMenu() {
        return false;
    }

    @Override
    public boolean hasBack() {
        return false;
    }

    /**
     * Navigation is handed to the screen service and its result is returned unchanged.
     */
    @Override
    public boolean back() {
        return mScreenService.back();
    }

    protected void showInProgress(final String text, final boolean bIndeterminate, final boolean bCancelable) {

    }

    protected void cancelInProgress() {

    }

    /**
     * Each overload marks the configuration as changed on any user edit. The RadioButton, CheckBox
     * and Spinner versions replace any listener already set on the widget, while the EditText
     * version adds a watcher beside existing ones.
     */
    protected void addConfigurationListener(RadioButton radioButton) {
        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mComputeConfiguration = true;
            }
        });
    }

    protected void addConfigurationListener(EditText editText) {
        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                mComputeConfiguration = true;
            }
        });
    }

    protected void addConfigurationListener(CheckBox checkBox) {
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mComputeConfiguration = true;
            }
        });
    }

    protected void addConfigurationListener(Spinner spinner) {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                       long arg3) {
                mComputeConfiguration = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Linear search that returns the index of the first entry equal by NgnStringUtils.equals(...,
     * true), or 0 when nothing matches, so an unknown stored value selects the first entry. For
     * example, "b" in {"a","b"} gives 1 and "z" gives 0.
     */
    protected int getSpinnerIndex(String value, String[] values) {
        for (int i = 0; i < values.length; i++) {
            if (NgnStringUtils.equals(value, values[i], true)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Works like the string version with ==: 5 in {1,5,9} gives 1, while 7, or any value against
     * an empty array, gives 0.
     */
    protected int getSpinnerIndex(int value, int[] values){
        for (int i = 0; i < values.length; i++) {
            if(value == values[i]){
                return i;
            }
        }
        return 0;
    }

    /**
     * Posting runs cancelInProgress on the thread of mHanler's looper, whatever thread calls this.
     */
    protected void cancelInProgressOnUiThread() {
        mHanler.post(new Runnable() {
            @Override
            public void run() {
                cancelInProgress();
            }
        });
    }

    protected void showInProgressOnUiThread(final String text, final boolean bIndeterminate, final boolean bCancelable) {
        mHanler.post(new Runnable() {
            @Override
            public void run() {
                showInProgress(text, bIndeterminate, bCancelable);
            }
        });
    }

    @Override
    public boolean createOptionsMenu(Menu menu) {
        return false;
    }


    /**
     * The dialog has only an "OK" button, and its click listener does nothing.
     */
    protected void showMsgBox(String title, String msg) {
        CustomAlertDialog.show(FragmentBaseScreen.this,
                R.drawable.icon,
                title,
                msg,
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                },
                null,
                null);
    }

    /**
     * The log line prints the resource id number, not the message text.
     */
    protected void showNoNetworkMsg() {
        Log.d(TAG, " Toast : " + R.string.no_wifi_network_and_3g_not_found_);
        Toast.makeText(FragmentBaseScreen.this, R.string.no_wifi_network_and_3g_not_found_, Toast.LENGTH_SHORT).show();
    }

    protected void showMsgBoxOnUiThread(final String title, final String msg) {
        mHanler.post(new Runnable() {
            @Override
            public void run() {
                showMsgBox(title, msg);
            }
        });
    }

    /**
     * Resolves a content Uri to a file path by reading the MediaStore DATA column of the first
     * row. Any failure is caught, the cursor is closed where possible and null is returned. A null
     * cursor throws at getColumnIndexOrThrow, and an empty result throws at getString.
     */
    protected String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getApplicationContext().getContentResolver().query(uri, projection,null, null, null);
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            cursor.close();
            return path;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                cursor.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Static, so it works on the screen service's current screen, not necessarily the activity
     * that received the key. It returns true when the key is consumed, and false when there is no
     * current screen.
     */
    public static boolean processKeyDown(int keyCode, KeyEvent event) {
        final IScreenService mScreenService = ((Engine)Engine.getInstance()).getScreenService();
        final IBaseScreen mBaseScreen = mScreenService.getCurrentScreen();
        final INgnSipService mBaseScreenSipService = ((Engine)Engine.getInstance()).getSipService();
        if(mBaseScreen == null){
            return false;
        }
        Log.d(TAG, "processKeyDown keycode[" + keyCode + "] KeyEvent[" + event + "] CurrentScreen[" + mBaseScreen.getType() + "]");
        // Only the first back press is handled; repeats from a held key have a nonzero repeat
        // count and end in false.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if ( mBaseScreen.getType() != SCREEN_TYPE.DIALER_T ){
                switch (mBaseScreen.getType() )
                {
                    // On these screens back is swallowed: the method returns true and does
                    // nothing, so the back key cannot leave them.
                    case LOGIN_T:
                    case PICTURE_T:
                    case AV_T:
                    case HTTPPOST_T:
                    case TAB_CONTACTS_T_FRAGMENT:
                    case TAB_SEARCH_CONTACTS_T_FRAGMENT:
                        Log.d(TAG, "processKeyDown on makePicture / on call / httppost / login... no action .");
                        return true;
                    // Returning false lets the activity's default back handling run for web views.
                    case WEBVIEW_T:
                        return false;
                    // Every other non-dialer screen steps back through return2screen, and its
                    // result becomes the consumed flag.
                    default:
                        return mScreenService.return2screen();
                }
            }
        }else if(keyCode ==  KeyEvent.KEYCODE_VOLUME_DOWN || keyCode ==  KeyEvent.KEYCODE_VOLUME_UP){
            if(mBaseScreen != null) {
                // On an AV screen, volume keys go to onVolumeChanged with true for down and false
                // for up. The key is consumed only when that call returns true; otherwise system
                // volume handling proceeds.
                if(mBaseScreen.getType() == SCREEN_TYPE.AV_T){
                    Log.d(TAG, "intercepting volume changed event");
                    if(((ScreenAV)mBaseScreen).onVolumeChanged(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)){
                        return true;
                    }
                }
            }
        }else if(keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0){
            // The menu key is consumed unless the current screen is an Activity whose hasMenu
            // returns true. Screens keeping this class's hasMenu (false) therefore swallow it.
            return !(mBaseScreen instanceof Activity ? mBaseScreen.hasMenu() : false);
        }
        return false;
    }

    /**
     * Calls destroyPrefs on the current screen by reflection, but only if the screen is an
     * Activity that overrides it. If the public method resolves to FragmentBaseScreen, invoking it
     * would re-enter this same method on the same screen without end, so that case is only logged.
     * Reflection failures are caught and logged.
     */
    public void destroyPrefs() {
        //call * destroyPrefs (void) ;
        final IScreenService mScreenService = ((Engine)Engine.getInstance()).getScreenService();
        final IBaseScreen mBaseScreen = mScreenService.getCurrentScreen();
        Log.d(TAG, "destroyPrefs :" + mBaseScreen.getClass());
        try {
            if ((mBaseScreen instanceof Activity) && (mBaseScreen.getClass().getMethod("destroyPrefs").getDeclaringClass() != FragmentBaseScreen.class)) {
                mBaseScreen.getClass().getMethod("destroyPrefs").invoke(mBaseScreen);
            } else {
                Log.d(TAG, "destroyPrefs [" + mBaseScreen.getClass() + "] failed");
            }
        } catch (Exception e) {
            Log.d(TAG, "destroyPrefs " + mBaseScreen + " exception " + e.getMessage());
        }
    }

    /**
     * Matches the fully qualified class name against each running service that ActivityManager
     * reports. Integer.MAX_VALUE puts no cap on the list length.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
