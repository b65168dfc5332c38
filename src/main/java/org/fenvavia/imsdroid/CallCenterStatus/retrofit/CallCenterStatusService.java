/*
 * Retrofit endpoint that sends a GET to /status with a hashTemp query parameter and delivers the
 * reply as an RxJava Observable of GetStatus.
 */
package org.fenvavia.imsdroid.CallCenterStatus.retrofit;

import io.reactivex.rxjava3.core.Observable;

import org.fenvavia.imsdroid.CallCenterStatus.Model.GetStatus;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface CallCenterStatusService {

    @GET("/status")
    Observable<GetStatus> getStatusDisposable(@Query("hashTemp") String hashTemp);
}
