/*
 * Retrofit declaration of the balance GET, sending hashTemp as a query parameter.
 */
package org.fenvavia.imsdroid.Prepaid.Retrofit;

import io.reactivex.rxjava3.core.Observable;

import org.fenvavia.imsdroid.Prepaid.Model.BalanceModel;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface PrepaidService {

    @GET("/accounts/getBalance")
    Call<BalanceModel> getBalance(@Query("hashTemp") String hashTemp);
    /**
     * Same endpoint returned as an RxJava 3 Observable, which needs an RxJava call adapter
     * registered on the Retrofit instance.
     */
    @GET("/accounts/getBalance")
    Observable<BalanceModel> getBalanceDisposable(@Query("hashTemp") String hashTemp);

}
