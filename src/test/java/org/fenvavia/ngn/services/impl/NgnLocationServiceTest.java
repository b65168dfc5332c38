/*
 * Starts NgnLocationService for an IP location check against the geolocation URL that the screen
 * service gives. It then waits for the service's result broadcast, whose "ipauth" extra must be 1
 * in this test.
 */
package org.fenvavia.ngn.services.impl;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import fr.drasatra.djanah.AppRule;
import fr.drasatra.djanah.AppRunner;
import fr.drasatra.engine.Engine;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class NgnLocationServiceTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void ipLocationTellsWhetherTheServiceMayBeUsedHere() {
        app.launch();
        // The receiver is registered before the service is started, so the result cannot arrive
        // unseen.
        final List<Integer> results = new ArrayList<>();
        app.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 marks a broadcast without an "ipauth" extra, so it cannot be mistaken for the
                // expected result.
                results.add(intent.getIntExtra("ipauth", -1));
            }
        }, new IntentFilter(NgnLocationService.ACTION_IPGEOLOC_RESULT), Context.RECEIVER_NOT_EXPORTED);

        final Intent intent = new Intent(app.app(), NgnLocationService.class);
        intent.putExtra("locationAction", NgnLocationService.IP_LOCATION);
        // The URL comes from the app's own screen service; getScreenService is reached through the
        // concrete Engine, hence the cast.
        intent.putExtra("url", ((Engine) Engine.getInstance()).getScreenService().getGeolocUrl());
        app.app().startService(intent);

        app.await(() -> !results.isEmpty());
        assertEquals(Integer.valueOf(1), results.get(0));
    }
}
