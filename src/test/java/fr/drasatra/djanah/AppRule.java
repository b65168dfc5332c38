package fr.drasatra.djanah;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.google.firebase.provider.FirebaseInitProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import fr.drasatra.screen.IBaseScreen;

import org.fenvavia.imsdroid.CallHistory.database.CallHistoryRoomDatabase;
import org.fenvavia.imsdroid.CallHistory.service.CallHistoryThreadPool;
import org.fenvavia.imsdroid.Screens.ScreenLogin;
import org.fenvavia.imsdroid.Screens.ScreenSplash;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.utils.PreferencesUtils;
import org.fenvavia.tinyWRAP.FarEnd;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import standin.ServiceStandIn;

/**
 * The app as a phone runs it, for the tests. Use it with the app's runner:
 * <pre>
 * &#64;RunWith(AppRunner.class)
 * public class SomeTest {
 *     &#64;Rule public final AppRule app = new AppRule();
 *
 *     &#64;Test public void x() {
 *         app.launch();                                        // the user taps the app's icon
 *         ScreenLogin login = app.awaitScreen(ScreenLogin.class);
 *         app.await(() -> ...);                                // until the engine's threads are done
 *     }
 * }
 * </pre>
 * {@link #signIn(String, String)} signs in as a user would (accounts of stubs/server/accounts.txt,
 * e.g. {@code app.signIn("alice", "Alice2024pw")}) and returns the screen shown after registration.
 * <p>
 * Before each test it starts the service stand-in (once per JVM) and forgets what the SIP stand-in
 * received; after it, it closes the app as the phone would (activities, then services) and resets
 * the engine's singleton, so that each test starts with a new app.
 * <p>
 * It also plays the phone's system, which Robolectric leaves to the test: each {@link #idle()}
 * runs the main looper with the clock following real time, creates the services the app starts
 * or binds (and destroys those it stops), shows the activities it starts on top of the others, gives a
 * finished activity's result to the one that asked for it, and gives an intent for Main (single
 * task) to the running Main through onNewIntent: a resumed Main is paused before it and resumed
 * after it unless it finishes on it, as on a phone; a Main that is not resumed just gets the intent.
 */
public class AppRule extends ExternalResource {
    public static final long TIMEOUT_MS = 20000;

    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    /** For an activity started for a result: the activity that asked, and its start. */
    private final Map<Activity, Caller> mResultTo = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    /** Bound services: each connection's service, each service's binder, those that only binds keep. */
    private final Map<ServiceConnection, String> mConnections = new IdentityHashMap<>();
    private final Map<String, IBinder> mBinders = new HashMap<>();
    private final Set<String> mBoundOnly = new HashSet<>();
    private long mLastWall;
    /**
     * The intents of the activities started outside the app (the permission dialog, the browser,
     * the settings...), in order; they are not shown.
     */
    public final List<Intent> outside = new ArrayList<>();

    @Override
    protected void before() throws Exception {
        // a thread of the previous test that outlived it may have made an engine on that test's app
        forgetEngine();
        ServiceStandIn.start().reset();
        FarEnd.reset();
        retrofitAsOnPhone();
        ShadowServiceBinding.requests.clear();
        ShadowServiceBinding.bound.clear();
        // the manifest's start-up providers, which Robolectric does not create
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "fr.drasatra.djanah.lifecycle-process");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "fr.drasatra.djanah.firebaseinitprovider");
        Robolectric.setupContentProvider(DjanahContactProvider.class, "fr.drasatra.djanahcontacts");
        mLastWall = System.currentTimeMillis();
    }

    /**
     * The phone restarts: the app ends as it does after a test (activities, services, the engine's
     * singleton), and what it stored (its settings) stays, as on a phone. Nothing of the app runs
     * until something starts it again (a broadcast, the launcher).
     */
    public void reboot() {
        after();
    }

    @Override
    protected void after() {
        // the user leaves the app: its activities are stopped, which the app follows (djanah.stopped)
        idle();
        if (!mStack.isEmpty()) {
            mStack.peek().pause();
        }
        for (ActivityController<? extends Activity> controller : mStack) {
            controller.stop();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // then the phone ends the process
        while (!mStack.isEmpty()) {
            mStack.pop().destroy();
        }
        final NgnEngine engine = NgnEngine.getInstance();
        if (engine != null && engine.isStarted()) {
            engine.stop();
        }
        idle();
        for (ServiceController<? extends Service> service : mServices.values()) {
            service.destroy();
        }
        mServices.clear();
        mConnections.clear();
        mBinders.clear();
        mBoundOnly.clear();
        ProcessLifecycleOwner.get().getLifecycle().removeObserver((djanah) app());
        forgetEngine();
        // nor do the call history's polling and store outlive the process
        CallHistoryThreadPool.getInstance().stop();
        resetStatic(CallHistoryRoomDatabase.class, "INSTANCE", null);
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app from its launcher icon (its launch intent); returns Main. */
    public Main launch() {
        final Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent, null);
        idle();
        return main();
    }

    /**
     * Launches the app if it isn't running, types the login and password into ScreenLogin's form,
     * taps sign in and waits until registration has brought the next screen (the dialer, or the
     * last tab); returns it.
     */
    public IBaseScreen signIn(String login, String password) {
        if (main() == null) {
            launch();
        }
        final ScreenLogin form = awaitScreen(ScreenLogin.class);
        ((EditText) form.findViewById(R.id.view_login_v3_c_input_login)).setText(login);
        ((EditText) form.findViewById(R.id.view_login_v3_c_input_password)).setText(password);
        form.findViewById(R.id.view_login_v3_c_signin_btn).performClick();
        return await(() -> screen() instanceof ScreenLogin || screen() instanceof ScreenSplash ? null : screen());
    }

    /** The running Main, or null. */
    public Main main() {
        for (ActivityController<? extends Activity> controller : mStack) {
            if (controller.get() instanceof Main && !controller.get().isFinishing()) {
                return (Main) controller.get();
            }
        }
        return null;
    }

    /** The activity on top (the one the user sees). */
    public Activity top() {
        return mStack.isEmpty() ? null : mStack.peek().get();
    }

    /** The screen Main shows, or null. */
    public IBaseScreen screen() {
        final Main main = main();
        return main == null ? null : (IBaseScreen) main.getLocalActivityManager().getCurrentActivity();
    }

    /** Waits until Main shows a screen of this class; returns it. */
    public <T extends Activity> T awaitScreen(Class<T> cls) {
        return await(() -> cls.isInstance(screen()) ? cls.cast(screen()) : null);
    }

    /** Runs the phone (see {@link #idle()}) until the condition holds; fails after TIMEOUT_MS. */
    public void await(BooleanSupplier condition) {
        await(() -> condition.getAsBoolean() ? Boolean.TRUE : null);
    }

    /** Runs the phone until the supplier gives a value other than null; returns it. */
    public <T> T await(Supplier<T> supplier) {
        final long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            idle();
            final T value = supplier.get();
            if (value != null) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out after " + TIMEOUT_MS + " ms; screen: " + screen() + ", top: " + top());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * One turn of the phone: the main looper runs what is due (its clock follows real time), and
     * the services and activities the app started or stopped are created or ended.
     */
    public void idle() {
        final long wall = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, wall - mLastWall)));
        mLastWall = wall;
        final ShadowApplication shadowApp = shadowOf(app());
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // another app's service (Google Play services' for the push library), not on this phone
            }
            final String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = mServices.get(name);
            if (service == null) {
                service = Robolectric.buildService(classOf(intent.getComponent()).asSubclass(Service.class), intent).create();
                mServices.put(name, service);
            }
            mBoundOnly.remove(name);
            service.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            final String name = intent.getComponent().getClassName();
            if (mConnections.containsValue(name)) {
                mBoundOnly.add(name); // a bound service lives on until its last unbind
                continue;
            }
            final ServiceController<? extends Service> service = mServices.remove(name);
            if (service != null) {
                service.destroy();
            }
        }
        Object[] request;
        while ((request = ShadowServiceBinding.requests.poll()) != null) {
            bind((Intent) request[0], (ServiceConnection) request[1]);
        }
        ShadowActivity.IntentForResult start;
        while ((start = shadowApp.getNextStartedActivityForResult()) != null) {
            shadowApp.getNextStartedActivity(); // the same start, in Robolectric's other list
            startActivity(start.intent, start.requestCode >= 0 ? start : null);
        }
        while (!mStack.isEmpty() && mStack.peek().get().isFinishing()) {
            finishTop();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A bind of one of the app's services: the service is created if need be (BIND_AUTO_CREATE) and
     * its binder (one onBind a service) given to the connection. An unbind (intent null): a service
     * kept only by binds ends with its last connection.
     */
    private void bind(Intent intent, ServiceConnection connection) {
        if (intent == null) {
            final String name = mConnections.remove(connection);
            if (name != null && !mConnections.containsValue(name) && mBoundOnly.remove(name)) {
                mBinders.remove(name);
                mServices.remove(name).destroy();
            }
            return;
        }
        final String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = mServices.get(name);
        if (service == null) {
            service = Robolectric.buildService(classOf(intent.getComponent()).asSubclass(Service.class), intent).create();
            mServices.put(name, service);
            mBoundOnly.add(name);
        }
        if (!mBinders.containsKey(name)) {
            mBinders.put(name, service.get().onBind(intent));
        }
        mConnections.put(connection, name);
        connection.onServiceConnected(intent.getComponent(), mBinders.get(name));
    }

    private void startActivity(Intent intent, ShadowActivity.IntentForResult forResult) {
        final ComponentName component = intent.resolveActivity(app().getPackageManager());
        if (component == null || !component.getPackageName().equals(app().getPackageName())) {
            outside.add(intent);
            return;
        }
        intent.setComponent(component);
        final Class<? extends Activity> cls = classOf(intent.getComponent()).asSubclass(Activity.class);
        final Main main = main();
        if (cls == Main.class && main != null) {
            // single task: what is above Main goes, Main gets the intent
            while (mStack.peek().get() != main) {
                mStack.peek().get().finish();
                finishTop();
            }
            // as on a phone, a resumed Main is paused for the new intent and resumed after it, unless it finishes
            final boolean resumed = main.isResumed();
            if (resumed) {
                mStack.peek().pause();
            }
            mStack.peek().newIntent(intent);
            if (resumed && !main.isFinishing()) {
                mStack.peek().resume();
            }
            return;
        }
        final ActivityController<? extends Activity> below = mStack.peek();
        if (below != null) {
            below.pause();
        }
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        if (below != null) {
            below.stop();
            if (forResult != null) {
                mResultTo.put(controller.get(), new Caller(below.get(), forResult));
            }
        }
        mStack.push(controller);
    }

    /** The finished activity on top goes; the one below comes back, with its result if it asked. */
    private void finishTop() {
        final ActivityController<? extends Activity> finished = mStack.pop();
        finished.pause();
        final ActivityController<? extends Activity> below = mStack.peek();
        final Caller caller = mResultTo.remove(finished.get());
        if (below != null) {
            if (caller != null && caller.activity == below.get()) {
                final ShadowActivity shadow = shadowOf(finished.get());
                final Activity child = caller.child == null ? null
                        : ((ActivityGroup) caller.activity).getLocalActivityManager().getActivity(caller.child);
                if (child != null) {
                    // as ActivityGroup.dispatchActivityResult does with the result of one of its screens
                    ReflectionHelpers.callInstanceMethod(child, "onActivityResult",
                            ReflectionHelpers.ClassParameter.from(int.class, caller.start.requestCode),
                            ReflectionHelpers.ClassParameter.from(int.class, shadow.getResultCode()),
                            ReflectionHelpers.ClassParameter.from(Intent.class, shadow.getResultIntent()));
                } else {
                    shadowOf(caller.activity).receiveResult(caller.start.intent, shadow.getResultCode(), shadow.getResultIntent());
                }
            }
            below.restart().resume();
        }
        finished.stop().destroy();
    }

    /** Draws what the top activity's window shows into a PNG file; needs GraphicsMode NATIVE. */
    public File screenshot(File png) throws IOException {
        final View view = top().getWindow().getDecorView();
        final int width = view.getResources().getDisplayMetrics().widthPixels;
        final int height = view.getResources().getDisplayMetrics().heightPixels;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /**
     * On a phone Retrofit hands its callbacks to the main thread (the app's callbacks touch views);
     * it tells a phone by the VM's name, which it reads once, when its Platform class starts.
     */
    private static void retrofitAsOnPhone() {
        final String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, AppRule.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    private static Class<?> classOf(ComponentName component) {
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no class for " + component, e);
        }
    }

    /**
     * The engine's singleton and PreferencesUtils' hold on its configuration go: the next
     * getInstance() makes a new engine on the app that runs then.
     */
    private static void forgetEngine() {
        resetStatic(NgnEngine.class, "sEngineInstance", null);
        resetStatic(NgnEngine.class, "sEngineStop", false);
        resetStatic(PreferencesUtils.class, "_Instance", null);
        resetStatic(PreferencesUtils.class, "mConfigurationService", null);
        resetStatic(PreferencesUtils.class, "mHasThemeNameBeenSet", false);
    }

    private static void resetStatic(Class<?> cls, String name, Object value) {
        try {
            final Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static final class Caller {
        final Activity activity;
        final ShadowActivity.IntentForResult start;
        /**
         * The id of the screen Main showed when the start was asked (a screen inside Main starts
         * through it, and on a phone its result goes back to that screen); null for another activity.
         */
        final String child;

        Caller(Activity activity, ShadowActivity.IntentForResult start) {
            this.activity = activity;
            this.start = start;
            this.child = activity instanceof ActivityGroup
                    ? ((ActivityGroup) activity).getLocalActivityManager().getCurrentId() : null;
        }
    }
}
