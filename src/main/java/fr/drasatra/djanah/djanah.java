/*
 * Sets up the push-notification, screen, native-service and engine modules when the process
 * starts, then reacts to lifecycle events to track whether the app is in the foreground. EventBus
 * events switch four periodic polls on or off: video-mail count, call-center status, competence
 * and prepaid balance. Each poll is held in its own Disposable and restarted on resume while its
 * flag is set. On stop, unless an audio/video call is in progress or a navigation is pending, it
 * shuts the engine down and posts disabling events. It then unregisters from the bus and disposes
 * every poll. It also supplies a ServiceManager whose callbacks stop services, exit or close the
 * main activity and hand incoming calls to ScreenAV.
 */
package fr.drasatra.djanah;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.firebase.messaging.FirebaseMessaging;

import fr.drasatra.engine.Engine;
import fr.drasatra.engine.EngineModule;
import fr.drasatra.pushnotification.DjanahLifecycleObserver;
import fr.drasatra.pushnotification.FCMNotifications;
import fr.drasatra.pushnotification.PushedCall;
import fr.drasatra.screen.ScreenServiceModule;
import fr.drasatra.services.NativeServiceModule;
import fr.drasatra.services.ServiceManager;
import fr.drasatra.services.ServiceProvider;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

import org.fenvavia.imsdroid.CallHistory.service.CallHistoryThreadPool;
import org.fenvavia.imsdroid.Prepaid.Model.BalanceResponse;
import org.fenvavia.imsdroid.Prepaid.Retrofit.PrepaidService;
import org.fenvavia.imsdroid.Screens.NotificationTrampolineActivity;
import org.fenvavia.imsdroid.Screens.ScreenAV;
import org.fenvavia.imsdroid.Screens.ScreenLogin;
import org.fenvavia.imsdroid.Screens.ScreenTabBooking;
import org.fenvavia.imsdroid.Screens.ScreenTabContacts;
import org.fenvavia.imsdroid.Screens.ScreenTabDialer;
import org.fenvavia.imsdroid.Screens.ScreenTabHistorySync;
import org.fenvavia.imsdroid.Screens.ScreenTabMessaging;
import org.fenvavia.imsdroid.Screens.ScreenWidgets;
import org.fenvavia.imsdroid.Services.Impl.DjanahContactsService;
import org.fenvavia.imsdroid.Services.Impl.GetDeviceListService;
import org.fenvavia.imsdroid.Utils.EventBusEvents.CompetenceEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.PrepaidEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.SetSkillEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.StatusEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.StoreCommunicationEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.VideoMailEvent;
import org.fenvavia.imsdroid.Utils.ObservablesHelper;
import org.fenvavia.imsdroid.Utils.RetrofitClientRxJava;
import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnExtCmdService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.services.impl.NgnExtCmdService;
import org.fenvavia.ngn.services.impl.NgnLocationService;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession;
import org.fenvavia.ngn.utils.NgnPredicate;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class djanah extends NgnApplication implements LifecycleObserver, ServiceProvider {
    private static final String TAG = djanah.class.getName();
    /**
     * Poll periods in seconds, passed as the period of Observable.interval. Competence is polled
     * every 90 s, status every 5 s, video mail and prepaid every 30 s.
     */
    private static final int COMPETENCE_REQUEST_INTERVAL = 90;
    private static final int STATUS_REQUEST_INTERVAL = 5;
    private static final int VIDEOMAIL_REQUEST_INTERVAL = 30;
    private static final int PREPAID_REQUEST_INTERVAL = 30;

    /**
     * Each flag holds the active value of the last matching event. The set...Observer methods
     * start a poll only while its flag is true, so resumed restarts only the polls that were
     * enabled.
     */
    private boolean videoMailEventReceived = false;
    private boolean statusEventReceived = false;
    private boolean competenceEventReceived = false;
    private boolean prepaidEventReceived = false;

    /**
     * Kept in step with DjanahLifecycleObserver.IS_APP_IN_FOREGROUND: both are set true on start
     * and resume and false on pause and stop.
     */
    public static boolean IS_APP_IN_FOREGROUND = false;

    /**
     * When true, stopped keeps the engine running and skips posting the disabling events. It is
     * written only through setNavigateIntent.
     */
    private static boolean navigateIntent = false;

    /**
     * Performs the video-mail, status and competence poll work. Its configuration service field is
     * filled in started, before any poll can run.
     */
    private ObservablesHelper observablesHelper = new ObservablesHelper();

    /* EventBus init using EventBusIndex */
    EventBus eventBus = EventBus.builder().addIndex(new MyEventBusIndex()).build();

    /**
     * Fetched in started, and read by stopped and by the prepaid poll, so both depend on started
     * having run first.
     */
    private INgnConfigurationService mConfigurationService;
    @Override
    public void onCreate() {
        // The four module builders below run in sequence, each finished by init, so their settings
        // are in place before any activity is created.
        super.onCreate();

        // Routes incoming-call pushes to ScreenAV, uses Main as the launch intent and the
        // trampoline activity for notification taps. Contacts are sorted by last name and numbers
        // are not reformatted to national form.
        new FCMNotifications.FCMNotificationsBuilder()
                .setIntentClass(Main.class)
                .setScreenAVClass(ScreenAV.class)
                .setNotificationID(Engine.NOTIF_PUSH_INCOMING_CALL)
                .setContext(getContext())
                .setTitle(getContext().getString(R.string.app_name))
                .setDesc(getContext().getString(R.string.string_call_incoming_from))
                .setNotificationIcon(R.drawable.ic_stat)
                .setNotificationLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setContactListSortMethod("lastname")
                .setFormatToNationalNumber(false)
                .setTrampolineActivity(NotificationTrampolineActivity.class)
                .setApplicationPackageName("fr.drasatra.djanah")
                .init();

        // Maps each tab to its screen class, reopens the last tab and supplies the texts and theme
        // of the exit confirmation dialog.
        new ScreenServiceModule.Builder()
                .setClassScreenAV(ScreenAV.class)
                .setClassDialer(ScreenTabDialer.class)
                .setClassLogin(ScreenLogin.class)
                .setClassMain(Main.class)
                .setClassContacts(ScreenTabContacts.class)
                .setClassHistory(ScreenTabHistorySync.class)
                .setClassVideoMail(ScreenTabMessaging.class)
                .setClassBooking(ScreenTabBooking.class)
                .setACTION_NONE(0)
                .setRememberLastTab(true)
                .setMainLayoutID(R.id.main_linearLayout_principal)
                .setExitAlertDialogThemeID(R.style.AlertDialogTheme)
                .setExitAlertDialogText(getResources().getString(R.string.are_you_sure_you_want_to_exit))
                .setExitAlertDialogYes(getResources().getString(R.string.yes))
                .setExitAlertDialogNo(getResources().getString(R.string.no))
                .setMobAppURL("mobapp.service.example")
                .init();

        // Enables push notifications for the native services and points call handling at ScreenAV.
        new NativeServiceModule.Builder()
                .setExtra_push_notification_active(true)
                .setApplicationID("fr.drasatra.djanah")
                .setScreenAVClass(ScreenAV.class)
                .setNotificationIcon(R.drawable.ic_stat)
                .init();

        // Defaults the engine to PROD. The three provisioning addresses are chosen according to
        // the run mode.
        new EngineModule.Builder()
                .setApplicationID("fr.drasatra.djanah")
                .setContactSortingMethod("lastname")
                .setDefaultRunMode("PROD")
                .setProvisioningAddressProd("accountapi.service.example/provisioning/")
                .setProvisioningAddressPreProd("accountapi.service.example:444/provisioning/")
                .setProvisioningAddressDev("account-api-eu.dev.service.example/provisioning/")
                .init();

    }

    /**
     * Android creates the application object itself, so the constructor only logs.
     */
    public djanah() {
        Log.d(TAG, "djanah()");
    }

    @Override
    @OnLifecycleEvent(value = Lifecycle.Event.ON_CREATE)
    public void created() {
        Log.d(TAG, "ON_CREATE");
    }


    @Override
    @OnLifecycleEvent(value = Lifecycle.Event.ON_START)
    public void started() {
        // Runs on ON_START: marks the app foreground, registers for events and caches the
        // configuration service in both this class and the helper.
        Log.d(TAG, "ON_START");
        IS_APP_IN_FOREGROUND = true;
        DjanahLifecycleObserver.IS_APP_IN_FOREGROUND = true;
        // Registering a subscriber that is already registered makes EventBus throw, so a repeated
        // start is guarded here.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        /* Initial config Services */
        this.mConfigurationService = Engine.getInstance().getConfigurationService();
        /* ObservablesHelper config Service*/
        observablesHelper.mConfigurationService = Engine.getInstance().getConfigurationService();
    }

    //ENABLE/DISABLE VIDEOMAIL COUNT HANDLER
    @SuppressLint("CheckResult")
    @Subscribe
    public void handleVideoMail(VideoMailEvent event) {
         // An enabling event calls setVideoMailObserver, which replaces any running poll. A
         // disabling event disposes it; disposing an already-disposed Disposable does nothing, so
         // repeated disabling events are harmless.
         videoMailEventReceived = event.active;
        if (event.active) {
            setVideoMailObserver();
        }
        else {
            //REMOVE VIDEOMAIL DISPOSABLE IF IT EXISTS
            if (videomail_disposable != null) {
                videomail_disposable.dispose();
            }
        }
    }

    //ENABLE/DISABLE STATUS HANDLER
    @SuppressLint("CheckResult")
    @Subscribe
    public void handleStatus(StatusEvent event) {
        // Same on/off pattern as video mail, for the call-center status poll.
        statusEventReceived = event.active;
        if (event.active) {
            setStatusObserver();
        }
        else {
            //REMOVE STATUS DISPOSABLE IF IT EXISTS
            if (status_disposable != null) {
                status_disposable.dispose();
            }
        }
    }

    //ENABLE/DISABLE COMPETENCE HANDLER
    @SuppressLint("CheckResult")
    @Subscribe
    public void handleCompetence(CompetenceEvent event) {
        // Same on/off pattern, for the competence poll.
        competenceEventReceived = event.active;
        if (event.active) {
            setCompetenceObserver();
        }
        else {
            //REMOVE COMPETENCE DISPOSABLE IF IT EXISTS
            if (competence_disposable != null) {
                competence_disposable.dispose();
            }
        }
    }

    @Subscribe
    public void handSetSkill(SetSkillEvent event) {
    }

    @SuppressLint("CheckResult")
    @Subscribe
    public void handleStoreCompetence(StoreCommunicationEvent event) {
        // Only persists the communication mode carried by the event through the helper; no poll is
        // started.
        observablesHelper.storeCommunicationModeIntoDB(event.Communication);
    }

    //ENABLE/DISABLE PREPAID HANDLER
    @SuppressLint("CheckResult")
    @Subscribe
    public void handlePrepaidEvent(PrepaidEvent event) {
        Log.d(TAG, "handlePrepaidEvent event: "+event.active);
        // Same on/off pattern. stopped posts the disabling event only when the prepaid balance
        // setting is on.
        prepaidEventReceived = event.active;
        if (event.active) {
            setPrepaidObserver();
        }
        else {
            //REMOVE PREPAID DISPOSABLE IF IT EXISTS
            if (prepaid_disposable != null) {
                prepaid_disposable.dispose();
            }
        }
    }

    @Override
    @OnLifecycleEvent(value = Lifecycle.Event.ON_RESUME)
    public void resumed() {
        // Runs on ON_RESUME: refreshes the FCM token and restarts the polls.
        Log.d(TAG, "ON_RESUME");
        djanah.IS_APP_IN_FOREGROUND = true;
        DjanahLifecycleObserver.IS_APP_IN_FOREGROUND = true;

        getFCMToken();
        // Every poll whose event is still enabled is restarted on resume.
        setVideoMailObserver();
        setStatusObserver();
        setCompetenceObserver();
        setPrepaidObserver();
    }

    @Override
    @OnLifecycleEvent(value = Lifecycle.Event.ON_PAUSE)
    public void paused() {
        // Only clears the foreground flags. Polls keep running until stop.
        Log.d(TAG, "ON_PAUSE");
        djanah.IS_APP_IN_FOREGROUND = false;
        DjanahLifecycleObserver.IS_APP_IN_FOREGROUND = false;
    }

    @Override
    @OnLifecycleEvent(value = Lifecycle.Event.ON_STOP)
    public void stopped() {
        // Runs on ON_STOP. It decides from the current call state and navigateIntent whether to
        // shut the engine down, then always unregisters and disposes the polls.
        Log.d(TAG, "ON_STOP");
        djanah.IS_APP_IN_FOREGROUND = false;
        DjanahLifecycleObserver.IS_APP_IN_FOREGROUND = false;
        boolean avActiveCall=false;
        try {
            //get current active, not held session first, otherwise any active session
            NgnAVSession mSession = NgnAVSession.getSession(new NgnPredicate<NgnAVSession>() {
                @Override
                public boolean apply(NgnAVSession session) {
                    return (session != null
                            && session.isActive()
                            && !session.isLocalHeld()
                            && !session.isRemoteHeld());
                }
            });

            if (mSession == null) {
                mSession = NgnAVSession.getSession(new NgnPredicate<NgnAVSession>() {
                    @Override
                    public boolean apply(NgnAVSession session) {
                        return (session != null
                                && session.isActive());
                    }
                });
            }
            // With no session, state stays null and avActiveCall stays false, so the engine is
            // stopped.
            NgnInviteSession.InviteState state = null;
            if (mSession != null) {
                state = mSession.getState();
            }


            if (state != null) {
                Log.d(TAG,"NgnInviteSession state= "+state.toString());
                // Ringing, early-media, in-progress and connected states count as a live call.
                // Terminating, terminated and none do not.
                switch (state) {
                    case INCOMING:
                    case INCALL:
                    case INPROGRESS:
                    case REMOTE_RINGING:
                    case EARLY_MEDIA:
                        avActiveCall = true;
                        break;
                    case TERMINATING:
                    case TERMINATED:
                    case NONE:
                        break;
                }
            }

            Log.d(TAG, "navigateIntent= " + navigateIntent);

            // Shutdown happens only with no live call and no pending navigation. Otherwise the
            // engine keeps running and only the bus unregistration and disposal below take place.
            if (!avActiveCall && !navigateIntent) {

                Log.d(TAG, "Stopping Engine...");
                PushedCall.getInstance().setCurrentCallState(PushedCall.CALL_STATE.NONE);

                stopEngine();

                //CLOSE ALL RECEIVED EVENTS
                EventBus eventBus = EventBus.getDefault();
                // @Subscribe handlers default to the posting thread, so these events are handled
                // synchronously. The flags become false and the polls are disposed before
                // unregister runs just after this block; resumed therefore restarts nothing for
                // them.
                eventBus.post(new VideoMailEvent(false));
                eventBus.post(new StatusEvent(false));
                eventBus.post(new CompetenceEvent(false));

                //CLOSE PREPAID EVENTS ONLY IF PREPAID BALANCE STATUS ENABLED
                Boolean prepaidActive = this.mConfigurationService.getBoolean("IVES_PREPAID_BALANCE_STATUS.",false);
                Log.d(TAG, "stopped: prepaidActive= "+ prepaidActive);

                // When the setting is off, prepaidEventReceived keeps its value, but the disposal
                // block below still stops the prepaid poll.
                if (prepaidActive) {
                    eventBus.post(new PrepaidEvent(false));
                }

                // The lock state is only logged and does not change the shutdown.
                KeyguardManager kmgr = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

                boolean isScreenLocked = kmgr.isKeyguardLocked();
                if (isScreenLocked) {
                    Log.d(TAG, "Keyguard is Locked");
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: "+e.getMessage());
        }
        //UNREGISTER FROM EVENTBUS
        EventBus.getDefault().unregister(this);

        // Runs on every stop, including when a call kept the engine alive. Polls never run in the
        // background, and resumed restarts those whose flags are still set.
        try {
            //REMOVE DISPOSABLE OBSERVABLES
            if (videomail_disposable != null) {
                videomail_disposable.dispose();
            }
            if (competence_disposable != null) {
                competence_disposable.dispose();
            }
            if (status_disposable != null) {
                status_disposable.dispose();
            }
            if (prepaid_disposable != null) {
                prepaid_disposable.dispose();
            }
        } catch (Exception e) {
            Log.e(TAG, "stopped: Exception while removing observables: "+e.getMessage() );
        }

    }


    /* Disposables initialization */
    Disposable videomail_disposable;
    /**
     * Each field is null until its poll first starts and is replaced on every restart. The
     * previous instance is disposed first, so at most one interval per kind is live.
     */
    Disposable competence_disposable;
    Disposable status_disposable;
    Disposable prepaid_disposable;

    //START NEW VIDEOMAIL OBSERVER
    @SuppressLint("CheckResult")
    private void setVideoMailObserver() {
        //only if videomail events are enabled
        if (this.videoMailEventReceived) {
            // Observable.interval(0, period) emits at once and then every period, so with 30 s the
            // helper runs at 0, 30, 60 s and so on. observeOn moves the work to the IO scheduler.
            Log.d(TAG, "setVideoMailObserver: "+"VideoMailEventReceived.");

            // Without this dispose, a second enabling event or a resume would leave the old
            // interval running alongside the new one.
            if (this.videomail_disposable != null) {
                this.videomail_disposable.dispose();
            }
            this.videomail_disposable = Observable.interval(0, VIDEOMAIL_REQUEST_INTERVAL, TimeUnit.SECONDS).observeOn(Schedulers.io()).subscribe(this.observablesHelper::updateVideoMailCountDisposable, this::onDisposableError);
        }

    }

    //START NEW STATUS OBSERVER
    @SuppressLint("CheckResult")
    private void setStatusObserver() {
        //only if status events are enabled
        if (this.statusEventReceived) {
            Log.d(TAG, "setStatusObserver: "+"StatusEventReceived.");
            //Update call center availability status
            if (this.status_disposable != null) {
                this.status_disposable.dispose();
            }
            // Status is polled every 5 s, the shortest period of the four.
            this.status_disposable = Observable.interval(0, STATUS_REQUEST_INTERVAL, TimeUnit.SECONDS).observeOn(Schedulers.io()).subscribe(this.observablesHelper::updateCallCenterStatusDisposable, this::onDisposableError);
        }

    }

    //START NEW COMPETENCE OBSERVER
    @SuppressLint("CheckResult")
    private void setCompetenceObserver() {
        //only if competence events are enabled
        if (this.competenceEventReceived) {
            Log.d(TAG, "setCompetenceObserver: "+"CompetenceEventReceived.");
            if (this.competence_disposable != null) {
                this.competence_disposable.dispose();
            }
            // Competence is polled every 90 s. Errors go to the shared handler, like the other
            // polls.
            this.competence_disposable = Observable.interval(0, COMPETENCE_REQUEST_INTERVAL, TimeUnit.SECONDS).observeOn(Schedulers.io()).subscribe(this.observablesHelper::handleGetCompetenceDisposable, this::onDisposableError);
        }

    }

    //START NEW PREPAID OBSERVER
    @SuppressLint("CheckResult")
    private void setPrepaidObserver() {
        //only if prepaid events are enabled
        Log.d(TAG, "setPrepaidObserver: ");
        // Unlike the other three, the prepaid poll is handled by this class's own
        // updateBalanceDisposable, not by the helper.
        if (this.prepaidEventReceived) {
            Log.d(TAG, "setPrepaidObserver: "+"prepaidEventReceived.");
            if (this.prepaid_disposable != null) {
                this.prepaid_disposable.dispose();
            }
            this.prepaid_disposable = Observable.interval(0, PREPAID_REQUEST_INTERVAL, TimeUnit.SECONDS).observeOn(Schedulers.io()).subscribe(this::updateBalanceDisposable, this::onDisposableError);
        }

    }


    /**
     * Called on each prepaid tick; the tick count is ignored. It reads the stored hash and skips
     * the request while the hash is empty. Otherwise it creates the Retrofit service and requests
     * the balance on a new thread. The response is delivered on the main thread to
     * handlePrepaidResults or handlePrepaidErrors.
     */
    @SuppressLint("CheckResult")
    private void updateBalanceDisposable(Long aLong) {
        Log.d(TAG, "updateBalanceDisposable: ");
        try {
            String hashtemp = this.mConfigurationService.getString("IVES_HASHTEMP.", "");
    if (!TextUtils.isEmpty(hashtemp)) {
                PrepaidService service = RetrofitClientRxJava.getRetrofitInstance().create(PrepaidService.class);
                service.getBalanceDisposable(hashtemp)
                        .map((s) -> s.getBalanceResponse())
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::handlePrepaidResults,this::handlePrepaidErrors);
            }
        } catch (Exception e) {
            // Exceptions thrown while building the request are logged. The interval keeps ticking
            // because they are caught here.
            Log.d(TAG, "updateBalanceDisposable Exception: " + e.getMessage());
        }
    }

    /**
     * Request failures are only logged, and the next tick tries again.
     */
    private void handlePrepaidErrors(Throwable e) {
        Log.e(TAG, "handlePrepaidErrors: "+e.getMessage());
    }

    /**
     * Turns a balance into display text, stores it and refreshes the widget. Second-based units
     * become minutes and seconds; any other unit uses the credit's plain decimal text, such as
     * 12.50.
     */
    private void handlePrepaidResults(BalanceResponse balanceResponse){
        Log.d(TAG, "handlePrepaidResults: "+balanceResponse.toString());
        if (balanceResponse != null) {
            BigDecimal credit = balanceResponse.getCredit();

            String balanceString = "";

            String balanceSymbol = balanceResponse.getUnitSymbol();

            //Convert the seconds to minutes and seconds if the balance return symbol is equal to second/secondes
            switch (balanceSymbol) {
                case "second":
                case "secondes":
                case "seconde":
                case "seconds":
                    // longValue drops any fraction. A credit of 125 gives 2 minutes and 125 - 120
                    // = 5 seconds, shown as "02mn 05s". A credit of 90.7 gives 90 and is shown as
                    // "01mn 30s".
                    long lCredit = 0;
                    //TRY CASTING CREDIT BigDecimal TO long TO CONVERT IT TO MINUTES/SECONDS
                    try {
                        lCredit = credit.longValue();
                        balanceString = String.format("%02dmn %02ds",
                                TimeUnit.SECONDS.toMinutes(lCredit),
                                TimeUnit.SECONDS.toSeconds(lCredit) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(lCredit)));
                    } catch (Exception e) {
                        Log.e(TAG, "onResponse: error converting BigDecimal to long: " + e.getMessage());
                    }
                    break;
                default:
                    balanceString = credit.toString();
                    break;
            }

            // The widget's updatePrepaid runs after the value is stored.
            this.mConfigurationService.putString("IVES_PREPAID_BALANCE.", balanceString, true);
            ScreenWidgets.getInstance().updatePrepaid();

        }
    }

    /**
     * Shared error handler for all four intervals. After an error the interval is terminated, so
     * that poll stays stopped until its set...Observer method runs again.
     */
    private void onDisposableError(Throwable error) {
        Log.e(TAG, "onDisposableError: "+error.getMessage());
    }

    private void stopEngine()
    {
        // Calls _exit and then closeApp on the main activity cast to Main. A null or different
        // activity throws, and the exception is logged.
        Log.d(TAG, "stopEngine");

        try {
            if (Engine.getInstance() != null) {
                ((Main)Engine.getInstance().getMainActivity())._exit();
                ((Main)Engine.getInstance().getMainActivity()).closeApp();

            }
        }
        catch (Exception e)
        {
            Log.e(TAG,"Exception occurred in stopEngine: "+e.getMessage());
        }

    }

    /**
     * Used only when exitMain fails. It resets the external-command fields, sets their status to
     * StatusTrue, unregisters from SIP and stops NgnEngine. It then repeats the same steps on
     * Engine through stopAllServices.
     */
    private void forceStopEngine() {
        try {
            Log.d(TAG, "forceStopEngine");
            if (NgnEngine.getInstance() != null) {
                INgnExtCmdService ext = NgnEngine.getInstance().getExtCmdService();
                if (ext != null) {
                    ext.resetExtCmdFields(true);
                    ext.setExtCmdStatus(NgnExtCmdService.eExtCmdStatus.StatusTrue);
                }

                INgnSipService sip = NgnEngine.getInstance().getSipService();
                if (sip != null) {
                    sip.unRegister();
                }

                NgnEngine.getInstance().stop();
            }

            stopAllServices();
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred in forceStopEngine(): "+e.getMessage());
        }
    }

    /**
     * Each step is skipped when its service is absent. A false result from Engine.stop is logged,
     * and no exception is raised for it.
     */
    private void stopAllServices() {
        try {
            Log.d(TAG, "stopAllServices()");
            if (Engine.getInstance().getExtCmdService() != null) {
                Engine.getInstance().getExtCmdService().resetExtCmdFields(true);
                Engine.getInstance().getExtCmdService().setExtCmdStatus(NgnExtCmdService.eExtCmdStatus.StatusTrue);
            }
            if (Engine.getInstance().getSipService() != null) {
                Engine.getInstance().getSipService().unRegister();
            }

            Engine.getInstance().stopServices();

            if (!Engine.getInstance().stop()) {
                Log.e(TAG,"Failed to stop engine");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred in stopAllServices(): "+e.getMessage());
        }
    }

    /**
     * Stops the contacts, device-list and location Android services by explicit intent, then the
     * call-history thread pool. stopService on a service that is not running just returns false.
     */
    private void stopUserServices() {
        try {
            Log.d(TAG, "stopRunning");
            Context context = getContext();
            context.stopService(new Intent(context, DjanahContactsService.class));
            context.stopService(new Intent(context, GetDeviceListService.class));
            context.stopService(new Intent(context, NgnLocationService.class));
            CallHistoryThreadPool.getInstance().stop();
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred: "+e.getMessage());
        }
    }

    /**
     * Returns a new stateless ServiceManager on each call. Every callback works through the
     * current Engine instance or through ScreenAV.
     */
    @Override
    public ServiceManager provideServiceManager() {
        return new ServiceManager() {
            @Override
            public void stopRunning() {
                stopUserServices();
            }

            @Override
            public void exitMain() {
                try {
                    if (Engine.getInstance() != null) {
                        ((Main) Engine.getInstance().getMainActivity())._exit();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception occurred in exitMain: "+e.getMessage());
                    // If the normal exit throws, the engine is stopped directly instead.
                    forceStopEngine();
                }
            }

            @Override
            public void closeApp() {
                try {
                    if (Engine.getInstance() != null) {
                        ((Main) Engine.getInstance().getMainActivity()).closeApp();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception while closing APP: "+e.getMessage());
                }
            }

            @Override
            public void receiveNotificationCall(NgnAVSession session) {
                // Passes notification-started and regular incoming calls straight to ScreenAV's
                // static entry points.
                ScreenAV.receiveNotificationCall(session);
            }

            @Override
            public void receiveCall(NgnAVSession session)
            {
                ScreenAV.receiveCall(session);
            }

            @Override
            public boolean appIsExit() {
                // Stays false when the main activity is missing or is not a Main.
                boolean isExit = false;
                try {
                    isExit = ((Main) Engine.getInstance().getMainActivity()).appIsExit();
                } catch (Exception e) {
                    Log.e(TAG, "appIsExit: Exception= "+e.getMessage() );
                }
                return isExit;
            }

            @Override
            public boolean volumeChanged(boolean volumeDown)
            {
                // Returns false for either volume direction without acting.
                return false;
            }
        };
    }

    /**
     * The token arrives asynchronously. On success it is stored under IVES_FCM_TOKEN, but only
     * when the engine, its configuration service and a non-empty token are all present. A failed
     * task is logged and nothing is stored.
     */
    private void getFCMToken(){
        Log.d(TAG,"GET FCM TOKEN");
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                ( task) -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "FCM Token getInstanceId failed", task.getException());
                        return;
                    }
                    String token = task.getResult();
                    if (Engine.getInstance() != null) {
                        INgnConfigurationService mConfigurationService = Engine.getInstance().getConfigurationService();
                        if (mConfigurationService != null) {
                            if (!TextUtils.isEmpty(token)) {
                                Log.d(TAG, "FCM Token received");
                                mConfigurationService.putString("IVES_FCM_TOKEN", token, true);
                            }
                        }
                    }
                });
    }

    /**
     * Static, so it can be set before an activity change. stopped reads it to decide whether to
     * keep the engine alive.
     */
    public static void setNavigateIntent(boolean p_value)
    {
        navigateIntent = p_value;
    }
}
