package fr.drasatra.djanah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import fr.drasatra.engine.Engine;

import org.fenvavia.imsdroid.Screens.ScreenLogin;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The start: Main, the engine behind the splash screen, then the screen the state calls for. */
@RunWith(AppRunner.class)
public class MainTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void launcherWithNoAccountShowsLoginFormInsideMain() {
        final Main main = app.launch();
        final ScreenLogin login = app.awaitScreen(ScreenLogin.class);

        assertSame(main, app.top());
        assertSame(main, Engine.getInstance().getMainActivity());
        assertTrue(Engine.getInstance().isStarted());
        final LinearLayout principal = main.findViewById(R.id.main_linearLayout_principal);
        assertSame(login.getWindow().getDecorView(), principal.getChildAt(0));
        assertEquals(View.VISIBLE, login.findViewById(R.id.view_login_v3_c_input_login).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.view_login_v3_c_signin_btn).getVisibility());
    }
}
