/*
 * Declares Retrofit calls on one account's competences path, each sending hashTemp as a query
 * parameter through an argument named scope. Reads return either a Call or an RxJava Observable
 * and parse the same URL into different models; the read that adds an available value is parsed as
 * AvailableCompetences.
 */
package org.fenvavia.imsdroid.Competence.retrofit;

import io.reactivex.rxjava3.core.Observable;

import org.fenvavia.imsdroid.Competence.Model.AvailableCompetences;
import org.fenvavia.imsdroid.Competence.Model.GetCompetence;
import org.fenvavia.imsdroid.Competence.Model.GetCompetenceMediaType;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CompetenceService {

    @GET("/accounts/{login}/competences/All")
    Call<GetCompetence> getCompetence(@Path("login") String login, @Query("hashTemp") String scope);

    @GET("/accounts/{login}/competences/All")
    Observable<GetCompetence> getCompetenceDisposable(@Path("login") String login, @Query("hashTemp") String scope);

    @GET("/accounts/{login}/competences/All")
    Observable<AvailableCompetences> getCompetenceAvailable(@Path("login") String login, @Query("hashTemp") String scope, @Query("available") String available);


    /**
     * FormUrlEncoded sends change_to as a form field in the PUT body, while login and hashTemp
     * stay in the URL.
     */
    @FormUrlEncoded
    @PUT("/accounts/{login}/competences/All")
    Call<GetCompetence> putCompetence (@Path("login") String login, @Query("hashTemp") String scope, @Field("change_to") String competence);



    @GET("/accounts/{login}/competences/All")
    Observable<GetCompetenceMediaType> getCompetenceMediaType(@Path("login") String login, @Query("hashTemp") String scope);
}
