package fr.drasatra.djanah;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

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
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import fr.drasatra.screen.IBaseScreen;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.tinyWRAP.FarEnd;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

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
 * Before each test it starts the service stand-in (once per JVM) and forgets what the SIP stand-in
 * received; after it, it closes the app as the phone would (activities, then services) and resets
 * the engine's singleton, so that each test starts with a new app.
 * <p>
 * It also plays the phone's system, which Robolectric leaves to the test: each {@link #idle()}
 * runs the main looper with the clock following real time, creates the services the app starts
 * (and destroys those it stops), shows the activities it starts on top of the others, gives a
 * finished activity's result to the one that asked for it, and gives an intent for Main (single
 * task) to the running Main through onNewIntent.
 */
public class AppRule extends ExternalResource {
    public static final long TIMEOUT_MS = 20000;

    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    /** For an activity started for a result: the activity that asked, and its start. */
    private final Map<Activity, Caller> mResultTo = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private long mLastWall;
    /**
     * The intents of the activities started outside the app (the permission dialog, the browser,
     * the settings...), in order; they are not shown.
     */
    public final List<Intent> outside = new ArrayList<>();

    @Override
    protected void before() {
        ServiceStandIn.start();
        FarEnd.reset();
        // the manifest's start-up providers, which Robolectric does not create
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "fr.drasatra.djanah.lifecycle-process");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "fr.drasatra.djanah.firebaseinitprovider");
        Robolectric.setupContentProvider(DjanahContactProvider.class, "fr.drasatra.djanahcontacts");
        mLastWall = System.currentTimeMillis();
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
        ProcessLifecycleOwner.get().getLifecycle().removeObserver((djanah) app());
        resetStatic(NgnEngine.class, "sEngineInstance", null);
        resetStatic(NgnEngine.class, "sEngineStop", false);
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
            final String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = mServices.get(name);
            if (service == null) {
                service = Robolectric.buildService(classOf(intent.getComponent()).asSubclass(Service.class), intent).create();
                mServices.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            final ServiceController<? extends Service> service = mServices.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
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
            mStack.peek().newIntent(intent);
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
                shadowOf(caller.activity).receiveResult(caller.start.intent, shadow.getResultCode(), shadow.getResultIntent());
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

    private static Class<?> classOf(ComponentName component) {
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no class for " + component, e);
        }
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

        Caller(Activity activity, ShadowActivity.IntentForResult start) {
            this.activity = activity;
            this.start = start;
        }
    }
}
