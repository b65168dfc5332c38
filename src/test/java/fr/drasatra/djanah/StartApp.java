package fr.drasatra.djanah;

import android.app.Activity;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the app started from its launcher icon, with the service stand-in
 * running; once Main shows a screen, a picture of the phone's screen is written to screen.png in
 * the build folder (target/ by default). Not part of the normal test run (no Test in its name):
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void start() throws Exception {
        app.launch();
        final Activity screen = app.await(() -> (Activity) app.screen());
        app.idle();
        final File png = app.screenshot(new File(buildDirectory(), "screen.png"));
        System.out.println("Started; the screen shows " + screen.getClass().getSimpleName() + ": " + png);
    }

    /** The build folder, as the build wrote it into Robolectric's configuration. */
    private static File buildDirectory() throws Exception {
        final Properties config = new Properties();
        try (InputStream in = StartApp.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        return new File(config.getProperty("android_resource_apk")).getParentFile();
    }
}
