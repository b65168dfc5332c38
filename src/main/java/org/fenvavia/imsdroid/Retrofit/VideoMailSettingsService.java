/*
 * Retrofit declarations that read and update a login's video mail settings on one path, both
 * passing hashTemp as a query parameter. The update sends timeout, enabled and mail_notification
 * as form fields.
 */
package org.fenvavia.imsdroid.Retrofit;

import org.fenvavia.imsdroid.Model.VideoMailSettings.VideoMailSettingsResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface VideoMailSettingsService {

    @GET("/accounts/{login}/videomail")
    Call<VideoMailSettingsResponse> getVideoMailSettings(@Path("login") String login, @Query("hashTemp") String temp);

    @FormUrlEncoded
    @PUT("/accounts/{login}/videomail")
    Call<VideoMailSettingsResponse> setVideoMailSettings(@Path("login") String login, @Query("hashTemp") String temp,
                                @Field("timeout")  Integer timeout, @Field("enabled") Integer enabled, @Field("mail_notification") Integer mailNotification);
}
