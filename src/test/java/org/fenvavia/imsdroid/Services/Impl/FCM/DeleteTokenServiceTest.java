/*
 * Checks that starting DeleteTokenService, once the app is launched, clears the push token stored
 * in the configuration service.
 */
package org.fenvavia.imsdroid.Services.Impl.FCM;

import android.content.Intent;

import fr.drasatra.djanah.AppRule;
import fr.drasatra.djanah.AppRunner;
import fr.drasatra.engine.Engine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class DeleteTokenServiceTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void pushTokenIsForgotten() {
        app.launch();
        // The token is written first, so the later wait can pass only if the service changes it.
        Engine.getInstance().getConfigurationService().putString("IVES_FCM_TOKEN", "token-of-this-phone", true);

        app.app().startService(new Intent(app.app(), DeleteTokenService.class));

        // With "?" as the default, a key that is simply missing does not pass; the stored value
        // must be the empty string.
        app.await(() -> Engine.getInstance().getConfigurationService().getString("IVES_FCM_TOKEN", "?").isEmpty());
    }
}
