/*
 * Declares Retrofit calls that add, edit and delete one contact under the account path named by
 * login, each sending hashTemp as a query parameter. Edit and add send the contact's name, email,
 * home_phone, mobile_number and sip as a form-encoded body, and each call parses its reply into
 * its own response model. The leading slash makes each path resolve from the host root of the base
 * URL.
 */
package org.fenvavia.imsdroid.Contacts.retrofit;

import org.fenvavia.imsdroid.Contacts.model.AddContactResponse;
import org.fenvavia.imsdroid.Contacts.model.DeleteContactResponse;
import org.fenvavia.imsdroid.Contacts.model.EditContactResponse;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ContactsService {

    // UPDATE

    /* Edit a Contact  */
    @FormUrlEncoded
    @PUT("/accounts/{login}/contacts/{contact_id}")
    public Call<EditContactResponse> editContact(
            @Path(value = "login", encoded = false) String login,
            @Path("contact_id") int id,
            @Query("hashTemp") String token,
            @Field("name") String name,
            @Field("email") String email,
            @Field("home_phone") String home_phone,
            @Field("mobile_number") String mobile_number,
            @Field("sip") String sip);

    /**
     * Posts to the collection path without a contact id; the new contact's details go in the form
     * body.
     */
    @FormUrlEncoded
    @POST("/accounts/{login}/contacts")
    public Call<AddContactResponse> addContact(
            @Path(value = "login", encoded = false) String login,
            @Query("hashTemp") String hashTemp,
            @Field("name") String name,
            @Field("email") String email,
            @Field("home_phone") String home_phone,
            @Field("mobile_number") String mobile_number,
            @Field("sip") String sip);

    @DELETE("/accounts/{login}/contacts/{contact_id}")
    public Call<DeleteContactResponse> deleteContact(@Path(value = "login", encoded = false) String login,
                                                     @Path("contact_id") int id,
                                                     @Query("hashTemp") String token);
}
