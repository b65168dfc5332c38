/*
 * Declares, for Retrofit, a single call that removes a device's push registration on the server
 * and parses the reply into an APIBasicResponse.
 */
package org.fenvavia.imsdroid.Services.Impl.FCM.retrofit;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.HTTP;
import retrofit2.http.Header;

public interface RestNotificationService {
    /**
     * DELETE usually carries no body, so hasBody = true is what lets the form-encoded token and
     * platform fields be sent.
     */
    @FormUrlEncoded
    @HTTP(method = "DELETE", path = "/2.0/notifications/registration", hasBody = true)
    Call<APIBasicResponse> deleteRegistration(@Field("token") String p_token,
                                              @Field("platform") String p_platform,
                                              @Header("Authorization") String p_authHeader);
}
