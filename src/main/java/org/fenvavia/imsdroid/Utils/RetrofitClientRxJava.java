package org.fenvavia.imsdroid.Utils;

import fr.drasatra.engine.Engine;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.fenvavia.ngn.services.INgnConfigurationService;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Same client as RetrofitClient (base IVES_SERVICE_API.), for the services that return RxJava
 * Observables.
 */
public class RetrofitClientRxJava {

    private static final String TAG = RetrofitClientRxJava.class.getCanonicalName();

    private static Retrofit retrofit = null;
    private static INgnConfigurationService mConfigurationService = null;

    /** Get Retrofit Instance, or null while no service API is configured */
    public static Retrofit getRetrofitInstance() {

        mConfigurationService = Engine.getInstance().getConfigurationService();
        String serviceApi = mConfigurationService.getString("IVES_SERVICE_API.", "");
        if (serviceApi.length() > 0) {
            OkHttpClient okClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            if (retrofit == null) {
                retrofit = new Retrofit.Builder()
                        .baseUrl(serviceApi)
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                        .client(okClient)
                        .build();
            }
            return retrofit;
        }
        return null;
    }
}
