package org.fenvavia.imsdroid.Utils;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;

/**
 * RetrofitClient's client (base IVES_SERVICE_API.), for the services that return RxJava
 * Observables.
 */
public class RetrofitClientRxJava {

    private static final String TAG = RetrofitClientRxJava.class.getCanonicalName();

    private static Retrofit retrofit = null;

    /** Get Retrofit Instance, or null while no service API is configured */
    public static Retrofit getRetrofitInstance() {
        Retrofit serviceApi = RetrofitClient.getRetrofitInstance();
        if (serviceApi == null) {
            return null;
        }
        if (retrofit == null) {
            retrofit = serviceApi.newBuilder()
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
