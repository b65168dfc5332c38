/*
 * Lazily builds one shared Retrofit instance with Gson conversion and 30-second timeouts, using
 * the IVES_SERVICE_API configuration value as its base URL; it returns null while that value is
 * empty.
 */
package org.fenvavia.imsdroid.Utils;

import fr.drasatra.engine.Engine;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.fenvavia.ngn.services.INgnConfigurationService;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    private static final String TAG = RetrofitClient.class.getCanonicalName();

    /**
     * Cached on the first non-empty read, so later changes to IVES_SERVICE_API leave the cached
     * base URL unchanged.
     */
    private static Retrofit retrofit = null;
    private static INgnConfigurationService mConfigurationService = null;

    /** Get Retrofit Instance */
    public static Retrofit getRetrofitInstance() {

        mConfigurationService = Engine.getInstance().getConfigurationService();
        String turnServer = mConfigurationService.getString("IVES_SERVICE_API.", "");
        if (turnServer.length() > 0) {
            // Built on every call but used only when retrofit is still null.
            OkHttpClient okClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            if (retrofit == null) {
                // Retrofit rejects a base URL that does not end in a slash with
                // IllegalArgumentException.
                retrofit = new Retrofit.Builder()
                        .baseUrl(turnServer)
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(okClient)
                        .build();
            }
            return retrofit;
        }
        return null;
    }
}
