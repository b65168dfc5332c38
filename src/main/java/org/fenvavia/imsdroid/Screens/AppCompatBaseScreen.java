package org.fenvavia.imsdroid.Screens;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import fr.drasatra.djanah.R;
import fr.drasatra.engine.Engine;
import fr.drasatra.screen.BaseScreen;
import fr.drasatra.screen.BaseScreen.SCREEN_TYPE;
import fr.drasatra.screen.IBaseScreen;
import fr.drasatra.screen.IScreenService;

import org.fenvavia.imsdroid.Utils.UtilsNetworkBroadcast;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.PreferencesUtils;

/**
 * AppCompat base of the screens that ScreenService hosts in Main (splash, login, the tabs): the
 * screen's type and id, the screen service, the shared key handling and the network state icon.
 */
public abstract class AppCompatBaseScreen extends AppCompatActivity implements IBaseScreen {
    private static final String TAG = AppCompatBaseScreen.class.getCanonicalName();

    protected SCREEN_TYPE mType;
    protected String mId;
    protected final IScreenService mScreenService;
    private final INgnSipService mBaseScreenSipService;

    /**
     * Both services come from the Engine singleton at construction, so the Engine must exist
     * before any screen is instantiated.
     */
    protected AppCompatBaseScreen(SCREEN_TYPE type, String id) {
        super();

        mType = type;
        mId = id;
        mScreenService = ((Engine) Engine.getInstance()).getScreenService();
        mBaseScreenSipService = ((Engine) Engine.getInstance()).getSipService();
    }

    /**
     * Same as the two-argument constructor; the boolean is ignored.
     */
    protected AppCompatBaseScreen(SCREEN_TYPE type, String id, boolean haveNetworkRecv) {
        this(type, id);
    }

    protected Engine getEngine() {
        return ((Engine) Engine.getInstance());
    }

    /**
     * The AppCompat theme is applied before the layout is inflated, so the views take it.
     */
    @Override
    public void setContentView(int resID) {
        setTheme(PreferencesUtils.getThemeAppCompatResId());
        super.setContentView(resID);
    }

    /**
     * The shared static key handler gets first say; keys it does not consume go to the default
     * Activity handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!BaseScreen.processKeyDown(keyCode, event)) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Each time a screen comes to the foreground it pushes the SIP state to the network state
     * icon.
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
    public String getId() {
        return mId;
    }

    @Override
    public SCREEN_TYPE getType() {
        return mType;
    }

    public void setScreenType(SCREEN_TYPE screen_type) {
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

    @Override
    public boolean back() {
        return mScreenService.back();
    }

    @Override
    public boolean createOptionsMenu(Menu menu) {
        return false;
    }

    protected void showNoNetworkMsg() {
        Log.d(TAG, " Toast : " + R.string.no_wifi_network_and_3g_not_found_);
        Toast.makeText(this, R.string.no_wifi_network_and_3g_not_found_, Toast.LENGTH_SHORT).show();
    }

    /**
     * Compares fully qualified class names against the running services.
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
