/*
 * Retrofit declaration of the password change: a form-encoded PUT with login in the path, hashTemp
 * in the query, and the old and new passwords as form fields.
 */
package org.fenvavia.imsdroid.Retrofit;

import org.fenvavia.imsdroid.Model.ChangePassword.ChangePasswordResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface PasswordService {
    @FormUrlEncoded
    @PUT("/accounts/{login}/password")
    Call<ChangePasswordResponse> changePassword(@Path("login") String login, @Query("hashTemp") String temp,
                                  @Field("old_pwd") String oldPassword, @Field("new_pwd") String newPassword);
}
