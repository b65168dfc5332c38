/*
 * Hands out one shared Retrofit instance for the REST API whose base URL is the IVES_REST_API.
 * configuration value, with Gson conversion and 30-second timeouts on an OkHttp client.
 */
package org.fenvavia.imsdroid.Utils;

import fr.drasatra.engine.Engine;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.fenvavia.ngn.services.INgnConfigurationService;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Client of the REST API that the provisioning names in apiRest (config IVES_REST_API.).
 */
public class RetrofitClientRestAPI {

    private static final String TAG = RetrofitClientRestAPI.class.getCanonicalName();

    private static Retrofit retrofit = null;
    private static INgnConfigurationService mConfigurationService = null;

    /** Get Retrofit Instance, or null while no REST API is configured */
    public static Retrofit getRetrofitInstance() {

        mConfigurationService = Engine.getInstance().getConfigurationService();
        String restApi = mConfigurationService.getString("IVES_REST_API.", "");
        if (restApi.length() > 0) {
            OkHttpClient okClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            // Built once, with the URL read on that first call. Later calls reuse it and read the
            // setting only to choose between it and null, so the client built above is used only
            // the first time.
            if (retrofit == null) {
                // Retrofit's baseUrl throws IllegalArgumentException unless the URL ends with "/".
                retrofit = new Retrofit.Builder()
                        .baseUrl(restApi)
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(okClient)
                        .build();
            }
            return retrofit;
        }
        return null;
    }
}
