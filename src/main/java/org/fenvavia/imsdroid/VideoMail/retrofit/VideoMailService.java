/*
 * Declares one Retrofit GET request in which login fills the path segment and hashTemp is sent as
 * a query parameter; the returned Observable emits the Gson-parsed reply.
 */
package org.fenvavia.imsdroid.VideoMail.retrofit;

import io.reactivex.rxjava3.core.Observable;

import org.fenvavia.imsdroid.VideoMail.model.GetNewVideoMail;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface VideoMailService {
    @GET("/accounts/{login}/vm/list/new/0")
    Observable<GetNewVideoMail> getNewVideoMailDisposable(@Path("login") String login, @Query("hashTemp") String hashTemp);

}
