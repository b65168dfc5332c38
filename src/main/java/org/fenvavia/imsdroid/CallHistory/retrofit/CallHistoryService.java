/*
 * Declares Retrofit HTTP calls to read an account's call history by call type, optionally with a
 * ts query value, and to delete all of it or one entry. Each call puts the login in the path and
 * sends hashTemp as a query parameter.
 */
package org.fenvavia.imsdroid.CallHistory.retrofit;

import org.fenvavia.imsdroid.CallHistory.model.APIBasicResponse;
import org.fenvavia.imsdroid.CallHistory.model.CallHistoryResponse;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CallHistoryService {

    @GET("/accounts/{login}/history/{callType}")
    Call<CallHistoryResponse> getCallHistory(@Path("login") String login, @Path("callType") String callType, @Query("hashTemp") String hashTemp);

    @DELETE("/accounts/{login}/history/all")
    Call<APIBasicResponse> deleteAll(@Path("login") String login, @Query("hashTemp") String hashTemp);

    @DELETE("/accounts/{login}/history/{cdrDate}/{cdrId}")
    Call<APIBasicResponse> deleteOneEntry(@Path("login") String login, @Path("cdrDate") String cdrDate, @Path("cdrId") String cdrId, @Query("hashTemp") String hashTemp);

    /**
     * Same path as getCallHistory; only the extra ts query parameter differs.
     */
    @GET("/accounts/{login}/history/{callType}")
    Call<CallHistoryResponse> getCallHistoryTimestamp(@Path("login") String login, @Path("callType") String callType, @Query("hashTemp") String hashTemp, @Query("ts") String timeStamp);

}
