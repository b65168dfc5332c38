/*
 * Runs the sign-in flow for the SIP account and decides, on each resume, whether to open the main
 * screens at once, connect for an external command, or show the credential form. A connection
 * attempt starts in loadConnectingView, which picks a hash, external credentials or typed
 * credentials and starts a Provisioning object. The result arrives later as network and
 * registration broadcasts to the inner receiver. Success saves the credentials, starts services
 * and opens the main screen; each failure goes through RegisterFailedView. The attempt-scoped
 * flags mHaveFailed and mRegistering, plus mAutoLogin and accessGranted, are shared by the views,
 * click handlers and receiver.
 */
package org.fenvavia.imsdroid.Screens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.drasatra.djanah.R;
import fr.drasatra.engine.Engine;
import fr.drasatra.screen.BaseScreen;

import org.fenvavia.imsdroid.Services.Impl.CommunicationModeService;
import org.fenvavia.imsdroid.Services.Impl.DjanahContactsService;
import org.fenvavia.imsdroid.Utils.Provisioning;
import org.fenvavia.imsdroid.Utils.ProvisioningDigest;
import org.fenvavia.imsdroid.Utils.SendEvents;
import org.fenvavia.imsdroid.Utils.UtilsNetworkBroadcast;
import org.fenvavia.imsdroid.Utils.VolleySingleton;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnNetworkEventArgs;
import org.fenvavia.ngn.events.NgnNetworkEventTypes;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnExtCmdService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.services.impl.NgnExtCmdService;

public class ScreenLogin extends AppCompatBaseScreen {
    /**
     * Listens for network and registration events. Its context is set in onCreate, it is started
     * in onResume and by both provisioning methods, and stopped in onPause.
     */
    private UtilsNetworkBroadcast mNetwokBroadcastRecv;

    /**
     * Failure kinds passed to RegisterFailedView; each one picks an external-command status to
     * report and a toast to show.
     */
    private enum failedType {
        NETWORK_ERROR,
        IDENT_ERROR,
        HASH_ERROR,
        NUM_ERROR,
        IDENT_ERROR_INCORRECT_PASSWORD,
        IDENT_ERROR_INVALID_ACCOUNT,
        IDENT_ERROR_NO_ACCOUNT,
    }

    private final static String TAG = ScreenLogin.class.getCanonicalName();
    /**
     * Static, so its value is shared by every instance of the screen; loadView reloads it from
     * IVES_IS_FIRST_LAUNCH. on each call.
     */
    private static boolean mIsFirstLaunch = true;

    private SendEvents mEvents;
    private LayoutInflater mInflater;
    private LinearLayout mMainLayout;
    private RelativeLayout mTopLayoutViewLogin;
    /**
     * The three content views are inflated on first use and then reused, swapped in and out of
     * mMainLayout.
     */
    private View mViewHome= null;
    private View mViewLogin = null;
    private View mViewConnecting = null;
    private Button buttonSignIn = null;
    private Button buttonCreateAccount = null;
    private EditText editTextLogin = null;
    private EditText editTextPassword = null;
    private TextView editTextLostPassword = null;
    private Button buttonLogin = null;
    private ProgressBar mProgressBar = null;
    private TextView mTextViewConnectionInfo = null;

    /**
     * Read from IDENTITY_REMEMBER_ME. on every resume and cleared when a connection attempt fails,
     * so a failed auto-login does not retry at once from loadLoginView.
     */
    private boolean mAutoLogin = false;
    /**
     * Reset at the start of each connecting attempt so that RegisterFailedView reacts only to the
     * first failure event of that attempt.
     */
    private boolean mHaveFailed = false;
    /**
     * True once the current connecting attempt's registration is in progress. An unregistration
     * that ends before it is the sign-out of the previous account (a link or run mode change
     * asked for it just before this screen), not a failure of this attempt.
     */
    private boolean mRegistering = false;

    private final INgnConfigurationService mConfigurationService;
    private final INgnSipService mSipService;
    private final INgnExtCmdService mExtCmdService;
    private Provisioning mProvisioning = null;
    private ProvisioningDigest mProvisioningDigest = null;
    private InputMethodManager mKeyboardManager = null;
    private IntentFilter mIntentFilter;
    /**
     * Credentials of the current attempt, either typed or loaded from PROVISIONING_LOGIN. and
     * PROVISIONING_PWD.; REGISTRATION_OK writes them back only for a normal login.
     */
    private String mLogin;
    private String mPassword;
    /**
     * 1 lets the sign-in, create-account, connect and lost-password handlers proceed; any other
     * value makes them show the ip_not_allowed_to_connect toast instead.
     */
    private int accessGranted;

    /**
     * True while the home view is shown and false once the login form is shown; it is only logged.
     */
    private Boolean isHomeDisplayed = true;

    /**
     * Kept so the previous listener can be removed before a new one is added, because
     * loadLoginView can run many times on the same cached view.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLoginLayoutListener = null;


    /**
     * Services are fetched here, before onCreate, so they are final and available to every
     * lifecycle method; the network receiver is created now but gets its context only in onCreate.
     */
    public ScreenLogin() {
        super(BaseScreen.SCREEN_TYPE.LOGIN_T, TAG);
        Log.d(TAG,"Build ScreenLogin");
        mConfigurationService = getEngine().getConfigurationService();
        mSipService = getEngine().getSipService();
        mNetwokBroadcastRecv = new MyUtilsNetworkBroadcast();
        mExtCmdService = ((Engine)Engine.getInstance()).getExtCmdService();
    }

    /**
     * Broadcast receiver used to receive the IP authorization result
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            if (intent.getAction().equals("action-ipgeoloc-result")) {
                // A missing extra gives 555, which is not 1, so the buttons that check
                // accessGranted would refuse to proceed.
                int ipauth = intent.getIntExtra("ipauth", 555);
                Log.d(TAG, "Got ipauth: " + ipauth);
                accessGranted = ipauth;
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate ScreenLogin");
        mEvents = new SendEvents(this);
        setContentView(R.layout.view_login_v3_signin);
        mInflater = LayoutInflater.from(this);
        // The container whose children are replaced by the home, login and connecting views.
        mMainLayout= (LinearLayout) findViewById(R.id.view_login_v3_signin_container);



        if (mNetwokBroadcastRecv != null) {
            mNetwokBroadcastRecv.setContext(this);
        }

        mKeyboardManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Starts as allowed, so the buttons work until an IP result with another value arrives.
        accessGranted = 1;

    }

    @Override
    protected void onDestroy() {
        Log.d(TAG,"onDestroy Provisoning:"+ mProvisioning);
        // A non-null Provisioning means requests may have been queued, so all pending requests in
        // the shared queue are cancelled before the activity goes away.
        if(mProvisioning!=null) {
            // cancel all requests
            VolleySingleton.getInstance(this.getApplicationContext()).cancelAll();
        }
        // A digest task that has not finished is cancelled with interruption allowed.
        if(mProvisioningDigest!=null && mProvisioningDigest.getStatus()!= AsyncTask.Status.FINISHED){
            mProvisioningDigest.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v(TAG,"onStart");
    }

    @Override
    protected void onPause() {
        Log.d(TAG,"onPause ");
        super.onPause();
        // Paired with start in onResume, so network and registration events are handled only while
        // the screen is in the foreground.
        if (mNetwokBroadcastRecv != null){
            mNetwokBroadcastRecv.stop();
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG,"onStop ");
        super.onStop();
    }

    @Override
    protected void onResume() {
        Log.d(TAG,"onResume ");
        super.onResume();
        if (mNetwokBroadcastRecv != null){
            mNetwokBroadcastRecv.start();
        }
        // Re-read on every resume because loadConnectingView and RegisterFailedView may have
        // cleared it since the last one.
        mAutoLogin= mConfigurationService.getBoolean("IDENTITY_REMEMBER_ME.", false);
        mKeyboardManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        mScreenService.lockScreen(this);

        // Chooses the route: already registered with remember-me goes straight to the main screen;
        // a pending external hash or login connects with it; otherwise the login form is shown.
        // For example, a screen opened by a link that carries only a hash takes the second branch.
        if(mSipService.isValid() && mAutoLogin ){
            Log.d(TAG,"Already registered call menu ");
            startServices();
            setDefaultConfig();
            LoadMainScreen();
        } else if(!mExtCmdService.getExtCmdOutCallHash().equals("") || !mExtCmdService.getExtCmdLogin().equals("")){  // call from other Intent
            loadConnectingView();
        } else{
            loadView();
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        Log.d(TAG,"onKeyDown keycode["+keyCode+"] KeyEvent["+ event +"]");
        // Returns false without calling the superclass, so this method acts on no key itself.
        return false;
    }

    @Override
    public boolean back(){
        Log.d(TAG,"back");
        Log.d(TAG,"isHomeDisplayed : " + isHomeDisplayed);
        // Back asks to exit the app through a message box instead of leaving the screen.
        mScreenService.msgBoxExit(this);
        return false;
    }

    @Override
    public boolean hasMenu(){
        return false;
    }

    /**
     * Handles two actions; both checks run one after the other, so an intent matching neither is
     * ignored.
     */
    private class MyUtilsNetworkBroadcast extends UtilsNetworkBroadcast{
        @Override
        public void handleNetworkEvent(Intent intent){
            String action = intent.getAction();
            if(NgnNetworkEventArgs.ACTION_NETWORK_EVENT.equals(action)){
                final NgnNetworkEventArgs args = intent.getParcelableExtra(NgnNetworkEventArgs.EXTRA_EMBEDDED);
                if(args == null){
                    Log.e(TAG, "Invalid event args");
                    return;
                }
                final NgnNetworkEventTypes eventType = args.getEventType();
                Log.d(TAG,"BroadcastReceiver onReceive network event "  +
                        " action[" + action + "] " +
                        "event[" + eventType + "] "
                );

                switch(eventType){
                    // Losing the network during an attempt ends it as a network error, unless the
                    // app is already exiting.
                    case NETWORK_DISCONNECTED: {
                        broadcastNotifStateKO();

                        // if went too fast and still initialising call RegisterFailed View
                        if(!mScreenService.appIsExit() ) {
                            // 3G & Wifi
                            RegisterFailedView(failedType.NETWORK_ERROR);

                        }
                        break;
                    }
                    default: {

                        break;
                    }
                }

            }


            // Registration outcomes are matched by the literal action string; each failure type
            // maps one to one onto a failedType.
            if( "org.fenvavia.ngn.events.ACTION_REGISTRATION_CHANGED".equals(action)){
                final NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                if(args == null){
                    Log.e(TAG, "Invalid event args");
                    return;
                }
                final NgnRegistrationEventTypes eventType = args.getEventType();
                Log.d(TAG,"BroadcastReceiver onReceive registration event "  +
                                " action[" + action + "] " +
                                "event[" + eventType + "] "
               );

                switch(eventType){
                    case REGISTRATION_NOK: {
                        broadcastNotifStateKO();
                        // if went too fast and still initialising call RegisterFailed View
                        if(!mScreenService.appIsExit()) RegisterFailedView(failedType.NETWORK_ERROR);

                        break;
                    }

                    case REGISTRATION_IDENT_NOK:{
                        broadcastNotifStateKO();
                        // if went too fast and still initialising call RegisterFailed View
                        if(!mScreenService.appIsExit()) RegisterFailedView(failedType.IDENT_ERROR);
                        break;
                    }
                    case REGISTRATION_NOK_INCORRECT_PASSWORD:{
                        broadcastNotifStateKO();
                        // if went too fast and still initialising call RegisterFailed View
                        if(!mScreenService.appIsExit()) RegisterFailedView(failedType.IDENT_ERROR_INCORRECT_PASSWORD);
                        break;
                    }
                    case REGISTRATION_NOK_INVALID_ACCOUNT:{
                        broadcastNotifStateKO();
                        // if went too fast and still initialising call RegisterFailed View
                        if(!mScreenService.appIsExit()) RegisterFailedView(failedType.IDENT_ERROR_INVALID_ACCOUNT);
                        break;
                    }
                    case REGISTRATION_NOK_NO_ACCOUNT:{
                        broadcastNotifStateKO();
                        // if went too fast and still initialising call RegisterFailed View
                        if(!mScreenService.appIsExit()) RegisterFailedView(failedType.IDENT_ERROR_NO_ACCOUNT);
                        break;
                    }
                    case REGISTRATION_OK:{


                        // if still initialising call main menu
                        if(!mScreenService.appIsExit()){
                            Log.d(TAG,"Registration OK");
                            refreshNotifStateIcon();

                            broadcastNotifStateOK();

                            // Credentials are remembered only for a normal login. When a hash or
                            // external login drove the attempt, the stored login stays as it was.
                            if( (mExtCmdService.getExtCmdOutCallHash().equals(""))
                                    && (mExtCmdService.getExtCmdLogin().equals(""))) {
                                mConfigurationService.putString("PROVISIONING_LOGIN.", mLogin, true);
                                mConfigurationService.putString("PROVISIONING_PWD.", mPassword, true);
                                SaveConfig();
                            }
                            // External credentials are cleared after use, so a later resume does
                            // not reconnect with them.
                            mExtCmdService.setExtCmdLogin("");
                            mExtCmdService.setExtCmdPwd("");

                            // Services start and default chat settings are written before the main
                            // screen opens, so the first screen shown finds those preferences set.
                            startServices();
                            setDefaultConfig();
                            LoadMainScreen();

                        }
                        break;
                    }
                    // A completed unregistration during this attempt's registration is handled like
                    // an identity failure and returns to the login view.
                    case UNREGISTRATION_OK:{
                        broadcastNotifStateKO();
                        Log.v(TAG,"unregistration ");
                        // if went too fast and still initialising call RegisterFailed View
                        if(!mScreenService.appIsExit() && mRegistering) RegisterFailedView(failedType.IDENT_ERROR);
                        break;
                    }

                    case REGISTRATION_INPROGRESS:{
                        Log.v(TAG,"Registration in progress ");
                        // From here on, an UNREGISTRATION_OK belongs to this attempt and is
                        // treated as a failure.
                        mRegistering = true;
                        break;
                    }

                    case UNREGISTRATION_INPROGRESS:{
                        broadcastNotifStateKO();
                        Log.v(TAG,"Unregistration in progress ");
                        break;
                    }
                    case UNREGISTRATION_NOK:{
                        broadcastNotifStateKO();

                        Log.v(TAG,"Unregistration failed");
                        break;
                    }
                    default:
                        break;

                }
            }
        }
    }

    ///////////////// -- private methods --- ///////////////

    //
    //
    // Load main menu
    //
    //
    private Boolean LoadMainScreen(){

        try {
            // On the direct auto-login path from onResume the connecting view was never loaded, so
            // mProgressBar can be null; the exception is caught and only logged.
            mProgressBar.setIndeterminate(true);
        } catch (Exception e) {
            Log.v(TAG,"Progress bar not loaded.");
        }


        final String phone_num = mExtCmdService.getExtCmdOutCallNum();
        Log.d(TAG,"Start main menu :" + phone_num);

        if(!phone_num.equals("")){

            Log.d(TAG,"Start with call :" + phone_num);


            // If the call cannot be placed, a failed call event is sent and the external command
            // is ended with a number error. The toast appears only when endOfExtCmd returns false,
            // and the activity finishes in both cases.
            if(!ScreenAV.makeCall(phone_num)){
                mEvents.Send(SendEvents.EventType.EVENT_TYPE_STATUS, SendEvents.EventState.CALL_STATE_FAILED, 0L);
                if(!mExtCmdService.endOfExtCmd(this, NgnExtCmdService.eExtCmdStatus.StatusNumError)){

                    Toast.makeText(ScreenLogin.this, R.string.Decline,Toast.LENGTH_SHORT).show();
                }
                finish();
            }
            return true;

       }else{

            // Display last screen saved or Dialer at first
            try {
                // The stored value is a fully qualified class name loaded by reflection and cast
                // unchecked to an Activity class; a name that no longer resolves falls back to the
                // dialer.
                String screenClass = mConfigurationService.getString("IVES_LAST_SCREEN_DISPLAYED.", "");
                if(screenClass.length() > 0){
                    Log.d(TAG, " ***** LAST SCREEN DISPLAYED: " + screenClass + " *****");
                    final Class <?> cls = Class.forName(screenClass);
                    mScreenService.show((Class<? extends Activity>) cls);
                }else {
                    mScreenService.show(ScreenTabDialer.class);
                }
                return true;
            } catch (ClassNotFoundException e) {
                Log.d(TAG, e.toString());
                mScreenService.show(ScreenTabDialer.class);
                return true;
            }
        }
    }

    //
    //
    // Start login screen

    private void loadView(){
        Log.v(TAG,"loadView()");

        Log.v(TAG,"is first launch ? "+ mConfigurationService.getBoolean("IVES_IS_FIRST_LAUNCH.",true));

        mNetwokBroadcastRecv.broadcastNotifStateKO();

        if (mConfigurationService != null) {
            mIsFirstLaunch = mConfigurationService.getBoolean("IVES_IS_FIRST_LAUNCH.", true);
        }

        Log.d(TAG, "isHomeDisplayed: " + isHomeDisplayed);


            loadLoginView();

    }



    //
    //
    // Load home view


    private void loadIsFirstLaunchView(){
        Log.v(TAG,"loadIsFirstLaunchView()");
        isHomeDisplayed = true;
        if (mViewHome == null) {
            mViewHome= mInflater.inflate(R.layout.view_login_v3_home, null);
        }
        mMainLayout.removeAllViews();
        mMainLayout.addView(mViewHome);
        buttonSignIn =(Button) mViewHome.findViewById(R.id.view_login_v3_b_signin_btn);
        buttonCreateAccount = (Button) mViewHome.findViewById(R.id.view_login_createaccount_btn);


        buttonCreateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(accessGranted==1){
                    Log.v(TAG,"Create Account Button clicked.");

                    // The page parameter is appended with '&', so the home URL must already carry
                    // a query string. For example, base?lang=en becomes
                    // base?lang=en&page=create_account.php, plus &dir_rtl=true for a right-to-left
                    // layout.
                    StringBuilder url = new StringBuilder(mScreenService.getWebViewHome());
                    url.append("&page=create_account.php");
                    Log.v(TAG,"URL TO OPEN = "+url);

                    Intent newRequestIntent = new Intent(getApplicationContext(), ScreenTabWebviewDisplay.class);
                    // The title is passed as a string resource id, not as text.
                    newRequestIntent.putExtra("fr.drasatra.djanah.bundle.extra.title", R.string.web_create_account);
                    if(Engine.getLayoutDirection()== View.LAYOUT_DIRECTION_RTL) {
                        url.append("&dir_rtl=true" + "");
                    }
                    newRequestIntent.putExtra("fr.drasatra.djanah.bundle.extra.url",url.toString());

                    startActivity(newRequestIntent);


                }else{
                    Toast.makeText(getApplicationContext(), getString(R.string.ip_not_allowed_to_connect), Toast.LENGTH_SHORT).show();
                }
            }
        });
        buttonSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(accessGranted==1){

                    // Signin button clicked
                    Log.v(TAG,"Signin Button clicked");
                    loadLoginView();

                }else{
                    Toast.makeText(getApplicationContext(), getString(R.string.ip_not_allowed_to_connect), Toast.LENGTH_SHORT).show();
                }
            }
        });


        TextView privacyPolicy = (TextView) mViewHome.findViewById(R.id.view_login_v3_home_privacy_policy);
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getResources().getString(R.string.privacy_policy_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });



    }
    
    /**
     * Shows the credential form, wires its buttons, and starts an auto-login at once when
     * remember-me is on and saved credentials exist.
     */
    private void loadLoginView(){
        Log.v(TAG,"loadLoginView()");
        isHomeDisplayed = false;
        if (mViewLogin == null) {
            mViewLogin= mInflater.inflate(R.layout.view_login_v3_signin, null);
        }
        mMainLayout.removeAllViews();
        mMainLayout.addView(mViewLogin);

        // The navigation bar height is measured once per call and captured by the listener below.
        int softbutton_height = getSoftbuttonsbarHeight();
        mTopLayoutViewLogin = (RelativeLayout) findViewById(R.id.view_login_v3_signin_top_layout);
        // hide the top layout while the soft keyboard is shown
        if (mLoginLayoutListener != null) {
            mViewLogin.getViewTreeObserver().removeOnGlobalLayoutListener(mLoginLayoutListener);
        }
        mLoginLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // A large gap between the root height and the form height plus the nav bar means
                // the keyboard is up. For example, root 1920, form 1100 and bar 120 give 700,
                // which is over 100, so the top is hidden; with form 1800 the gap is 0 and the top
                // stays visible.
                int heightDifference = mViewLogin.getRootView().getHeight()-(mViewLogin.getHeight() + softbutton_height);
                if (heightDifference > 100) {
                    mTopLayoutViewLogin.setVisibility(View.GONE);
                } else {
                    mTopLayoutViewLogin.setVisibility(View.VISIBLE);
                }
            }
        };
        mViewLogin.getViewTreeObserver().addOnGlobalLayoutListener(mLoginLayoutListener);


        // CONNECT BUTTTON
        buttonLogin = (Button) mViewLogin.findViewById(R.id.view_login_v3_c_signin_btn);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG,"Connect Button clicked.");
                // Trimmed values are stored before the checks below, so they are updated even when
                // access is refused or a field is empty.
                mLogin = editTextLogin.getText().toString().trim();
                mPassword = editTextPassword.getText().toString().trim();

                if(accessGranted==1){

                    // Checks the untrimmed text, so a login of three spaces passes here while
                    // mLogin becomes the empty string.
                    if (editTextLogin.getText().length() < 1) {
                        return;
                    }
                    if (editTextPassword.getText().length() < 1) {
                        return;
                    }

                    mKeyboardManager.hideSoftInputFromWindow(mViewLogin.getWindowToken(), 0);

                    // The external-command fields are reset before connecting, so
                    // loadConnectingView does not pick up stale hash or external credentials.
                    mExtCmdService.resetExtCmdFields(true);
                    // Set autologin value to true
                    Log.d(TAG, "Set NgnConfigurationEntry.IDENTITY_REMEMBER_ME (autologin) to true");
                    // Remember-me is set and committed before the attempt; loadConnectingView
                    // clears it again if provisioning cannot be started.
                    mConfigurationService.putBoolean("IDENTITY_REMEMBER_ME.", true);
                    SaveConfig();
                    loadConnectingView();

                }else{
                    Toast.makeText(getApplicationContext(), getString(R.string.ip_not_allowed_to_connect), Toast.LENGTH_SHORT).show();
                }

            }
        });


        // LOST PASSWORD BUTTTON
        editTextLostPassword = (TextView) mViewLogin.findViewById(R.id.view_login_v3_signin_lostpassword_text);
        editTextLostPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG,"editTextLostPassword");

                if(accessGranted==1){
                    loadLostPasswordView();
                }else{
                    Toast.makeText(getApplicationContext(), getString(R.string.ip_not_allowed_to_connect), Toast.LENGTH_SHORT).show();
                }
            }
        });

        TextView privacyPolicy = (TextView) mViewLogin.findViewById(R.id.view_login_v3_signin_privacy_policy);
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getResources().getString(R.string.privacy_policy_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        // Get Login and password if autologin has failed
        mLogin = mConfigurationService.getString("PROVISIONING_LOGIN.", "");
        mPassword = mConfigurationService.getString("PROVISIONING_PWD.", "");

        editTextLogin = (EditText) mViewLogin.findViewById(R.id.view_login_v3_c_input_login);

        editTextPassword = (EditText) mViewLogin.findViewById(R.id.view_login_v3_c_input_password);
        editTextPassword.setImeOptions(EditorInfo.IME_ACTION_GO);

        Log.v(TAG,"autologin : "+mAutoLogin);
        // Auto-login needs remember-me plus a saved login and password that are both non-empty.
        if (mAutoLogin && !"".equals(mLogin) && !"".equals(mPassword)){
            // a number that waits for the login (a link or call order that started the app) stays
            final String phone_num = mExtCmdService.getExtCmdOutCallNum();
            // The reset clears everything except the outgoing number, which is restored so that
            // LoadMainScreen can still dial it after registration.
            mExtCmdService.resetExtCmdFields(true);
            mExtCmdService.setExtCmdOutCallNum(phone_num);
            loadConnectingView();
        }

    }

    //
    //
    // Load lost password link
    //
    //
    private void loadLostPasswordView(){
        mScreenService.show(ScreenLostPassword.class);
    }
    //
    //
    // Load connection in progress
    //
    //
    //
    //
    private void loadConnectingView(){
        final String hash = mExtCmdService.getExtCmdOutCallHash();
        String login   =  mExtCmdService.getExtCmdLogin();
        String pwd = mExtCmdService.getExtCmdPwd();
        mHaveFailed = false;
        mRegistering = false;
        Log.v(TAG,"loadConnectingView() hash:"+hash);
        boolean bSuccess = true;
        if (mViewConnecting == null) {
            mViewConnecting= mInflater.inflate(R.layout.view_connecting, null);
        }
        mMainLayout.removeAllViews();
        mMainLayout.addView(mViewConnecting);

        // textview
        if(mProgressBar==null){
            // Looked up once through the activity, after the connecting view has been added, and
            // reused by later attempts.
            mProgressBar = (ProgressBar) findViewById(R.id.progressBar_connecting);
        }
        mProgressBar.setIndeterminate(true);


        // Found inside the connecting view and kept for later attempts.
        if(mTextViewConnectionInfo==null){
            mTextViewConnectionInfo = (TextView) mViewConnecting.findViewById(R.id.view_connecting_info_textView);
        }

        if((hash!=null) && !hash.equals("")){
            // autologin hash
            bSuccess = getProvisioningHash();
        }else if( (login!=null) && (pwd!=null)  && !login.equals("")){
            // autologin login/pwd
            bSuccess =  getProvisionning(login, pwd);
        }else{
            // normal login; the login is known to the polls the provisioning starts
            mConfigurationService.putString("PROVISIONING_LOGIN.", mLogin);
            bSuccess =  getProvisionning(mLogin,mPassword);
        }


        // provisioning could not be started: disable autologin and go back to the login view
        if(!bSuccess){
            Toast.makeText(ScreenLogin.this, getString(R.string.invalid_account_or_network_access_failed),Toast.LENGTH_SHORT).show();

            mConfigurationService.putBoolean("IDENTITY_REMEMBER_ME.", false);
            mAutoLogin = false;
            SaveConfig();
            loadView();
        }else
        {
            // Provisioning has started, and its outcome will arrive through the broadcasts, so
            // only the notification icon is refreshed here.
            UtilsNetworkBroadcast.refreshNotifStateIcon();
        }
    }

    /**
     * Returns true once a Provisioning object is built with these credentials; it returns false
     * only if the password store or the construction throws. The receiver is started first so that
     * registration events raised by provisioning reach this screen. Success here does not mean the
     * account is registered.
     */
    protected boolean getProvisionning(String p_Login, String p_Password){
        Log.d(TAG, "getProvisioning " + p_Login);
        if (mNetwokBroadcastRecv != null){
            mNetwokBroadcastRecv.start();
        }
        boolean result = true;
        try {
            mConfigurationService.putString("IDENTITY_PASSWORD.", p_Password);
            mProvisioning = new Provisioning(getApplicationContext(), p_Login, p_Password);
        }
        catch (Exception e) {
            Log.e(TAG, "getProvisioning failed :" + e.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Same contract as getProvisionning, but builds Provisioning from the application context
     * alone, without credentials.
     */
    protected boolean getProvisioningHash(){
        Log.d(TAG, "getProvisioningHash ");
        if (mNetwokBroadcastRecv != null){
            mNetwokBroadcastRecv.start();
        }
        boolean result = true;
        try {
            mProvisioning = new Provisioning(getApplicationContext());
        }
        catch (Exception e) {
            Log.e(TAG, "getProvisioningHash failed :" + e.getMessage());
            result = false;
        }

        return result;
    }

    /**
     * Returns true even when the commit fails; the failure is only logged, so callers cannot
     * detect it from the result.
     */
    private boolean SaveConfig(){
        if(!mConfigurationService.commit()){
            Log.e(TAG,"Failed to commit() configuration");
        }
        return true;
    }

    /**
     * Ends a failed attempt. It reports a status for any external command, shows a toast when that
     * report returns false, and then reloads the login form or finishes. Synchronized, and guarded
     * by mHaveFailed, so that if NETWORK_DISCONNECTED and REGISTRATION_NOK both arrive, only the
     * first takes effect.
     */
    private synchronized void RegisterFailedView(failedType eType){

        Log.v(TAG,"RegisterFailedView type:"+ eType);

        // if already in this model don't do it again!
        if(mHaveFailed) return;
        mHaveFailed = true;

        // When the web view ran the external command, most failures finish the activity instead of
        // returning to the form.
        final boolean bWeb = mExtCmdService.isWebViewExecuteExtCmd();

        switch (eType){
            // HASH_ERROR reports twice: first StatusHashError, then StatusNumError, and
            // bEndOfExtCmd comes from the second call. NUM_ERROR reports only StatusNumError.
            default:
            case NUM_ERROR:
            case HASH_ERROR: {
                boolean bEndOfExtCmd;
                if (eType == failedType.HASH_ERROR) {
                    mExtCmdService.endOfExtCmd(ScreenLogin.this, NgnExtCmdService.eExtCmdStatus.StatusHashError);
                }
                // a hash error also ends the external command as a number error
                if (eType == failedType.HASH_ERROR || eType == failedType.NUM_ERROR) {
                    bEndOfExtCmd = mExtCmdService.endOfExtCmd(ScreenLogin.this, NgnExtCmdService.eExtCmdStatus.StatusNumError);
                } else {
                    bEndOfExtCmd = mExtCmdService.endOfExtCmd(ScreenLogin.this, NgnExtCmdService.eExtCmdStatus.StatusIdentError);
                }
                // Only when endOfExtCmd returns false does the screen go back to the form or, in
                // web mode, finish.
                if(!bEndOfExtCmd){

                    if(!bWeb){
                        mAutoLogin = false;
                        loadView();
                    }else{
                        finish();
                    }
                }
                break;
            }

            case NETWORK_ERROR:
            case IDENT_ERROR:
                // The toast appears only when endOfExtCmd returns false; auto-login is cleared in
                // both web and normal mode.
                if(!mExtCmdService.endOfExtCmd(ScreenLogin.this,NgnExtCmdService.eExtCmdStatus.StatusNetworkError)){
                    Toast.makeText(ScreenLogin.this, getString(R.string.view_connecting_network_failed),Toast.LENGTH_SHORT).show();
                }
                mAutoLogin = false;
                if(!bWeb){
                    mAutoLogin = false;
                    loadView();
                }else{
                    finish();
                }
                break;
            // The three identity cases report StatusIdentError and differ only in their toast. In
            // web mode they neither reload nor finish, so the connecting view stays on screen.
            case IDENT_ERROR_INCORRECT_PASSWORD:
                if(!mExtCmdService.endOfExtCmd(ScreenLogin.this,NgnExtCmdService.eExtCmdStatus.StatusIdentError)){
                    Toast.makeText(ScreenLogin.this, getString(R.string.view_connection_ident_error_incorrect_password),Toast.LENGTH_SHORT).show();
                }
                if(!bWeb){
                    mAutoLogin = false;
                    loadView();
                }
                break;
            case IDENT_ERROR_INVALID_ACCOUNT:
                if(!mExtCmdService.endOfExtCmd(ScreenLogin.this,NgnExtCmdService.eExtCmdStatus.StatusIdentError)){
                    Toast.makeText(ScreenLogin.this, getString(R.string.view_connecting_ident_error_invalid_account),Toast.LENGTH_SHORT).show();
                }
                if(!bWeb){
                    mAutoLogin = false;
                    loadView();
                }
                break;
            case IDENT_ERROR_NO_ACCOUNT:
                if(!mExtCmdService.endOfExtCmd(ScreenLogin.this,NgnExtCmdService.eExtCmdStatus.StatusIdentError)){
                    Toast.makeText(ScreenLogin.this, getString(R.string.view_connecting_ident_error_no_account),Toast.LENGTH_SHORT).show();
                }
                if(!bWeb){
                    mAutoLogin = false;
                    loadView();
                }
                break;
        }
    }

    /**
     * Gives the navigation bar height as real minus usable display height on API 21 and above, and
     * 0 otherwise or when there is no difference. For example, real 2340 and usable 2220 give 120.
     */
    private int getSoftbuttonsbarHeight() {
        // getRealMetrics is only available with API 17 and +

        if (Build.VERSION.SDK_INT >= 21) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int usableHeight = metrics.heightPixels;
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;
            if (realHeight > usableHeight)
                return realHeight - usableHeight; //navBarHeight
        }
        return 0;
    }

    /**
     * Writes default chat text size and colours only when their saved markers are missing, so
     * choices the user already made are kept.
     */
    private void setDefaultConfig(){

        // Init preference loaded with default values after first launch
        if(mConfigurationService.getString("IVES_TCHAT_FONT_SIZE_SAVED.", null)==null){
            int smallFontSizeTab[] = getResources().getIntArray(R.array.text_size_small);
            int normalFontSizeTab[] = getResources().getIntArray(R.array.text_size_normal);
            int smallFontSizeTab0 = smallFontSizeTab[0];
            int normalFontSizeTab0 = normalFontSizeTab[0];
            // Tablets get the first entry of the normal size array and phones the first entry of
            // the small one; the marker records which array was used.
            if(mScreenService.isTablet(this)) {
                Log.d(TAG, "Pas de taille de texte memorisee, on met pour tablette: " + normalFontSizeTab0);
                mConfigurationService.putFloat("IVES_TCHAT_FONT_SIZE.", normalFontSizeTab0, true);
                mConfigurationService.putString("IVES_TCHAT_FONT_SIZE_SAVED.", "text_size_normal", true);
            }else{
                Log.d(TAG, "Pas de taille de texte memorisee, on met pour smartphone: " + smallFontSizeTab0);
                mConfigurationService.putFloat("IVES_TCHAT_FONT_SIZE.", smallFontSizeTab0, true);
                mConfigurationService.putString("IVES_TCHAT_FONT_SIZE_SAVED.", "text_size_small", true);
            }
        }

        if(mConfigurationService.getString("IVES_TCHAT_FONT_COLOR_SAVED.", null)==null) {
            Log.d(TAG, "Pas de couleur de texte memorisee, on met par defaut.");

            String colorListDefault[] = getResources().getStringArray(R.array.text_colorset_1);
            String strFontColor = colorListDefault[0];
            String strBackColor = colorListDefault[1];
            // The '#' is removed and the rest is parsed as base-16, so #FF000000 becomes
            // 4278190080. An entry that is not hex would throw NumberFormatException.
            Long longBackColor = Long.parseLong(strBackColor.replace("#"+"",""), 16);
            Long longFontColor = Long.parseLong(strFontColor.replace("#"+"",""), 16);

            Log.d(TAG, "textColor: " + strFontColor + " , backgroundColor: " + strBackColor);
            // The primary and second chat colours both get the same defaults.
            mConfigurationService.putLong("IVES_TCHAT_FONT_BACK_COLOR.", longBackColor, true);
            mConfigurationService.putLong("IVES_SECOND_TCHAT_FONT_BACK_COLOR.", longBackColor, true);
            mConfigurationService.putLong("IVES_TCHAT_FONT_COLOR.", longFontColor, true);
            mConfigurationService.putLong("IVES_SECOND_TCHAT_FONT_COLOR.", longFontColor, true);
            mConfigurationService.putString("IVES_TCHAT_FONT_COLOR_SAVED.", "text_colorset_1", true);
        }
    }

    /**
     * Starts each of the two background services only when isMyServiceRunning reports it is not
     * running. It is called on both the direct auto-login path and on REGISTRATION_OK.
     */
    private void startServices(){
        // CommunicationService
        if(!isMyServiceRunning(CommunicationModeService.class)) {
            Log.d(TAG,"CommunicationService is not running. Starting it.");
            startService(new Intent(getApplicationContext(), CommunicationModeService.class));
        }

        // DjanahContactsService
        if(!isMyServiceRunning(DjanahContactsService.class)) {
            Log.d(TAG, "DjanahContactsService is not running. Starting it.");
            startService(new Intent(getApplicationContext(), DjanahContactsService.class));
        }

    }
}
