/*
 * Issues a GET to /user/delete/request with hashTemp as a query parameter, parsing the reply into
 * DeleteAccountApiResponse.
 */
package org.fenvavia.imsdroid.DeleteAccount.retrofit;

import org.fenvavia.imsdroid.DeleteAccount.Model.DeleteAccountApiResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface DeleteAccountService {

    @GET("/user/delete/request")
    public Call<DeleteAccountApiResponse> getDeleteAccount(@Query("hashTemp") String hashTemp);

}
