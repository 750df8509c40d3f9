/*
 * Declares Retrofit calls for the profile. One fetches personal data with an Authorization header
 * the caller builds, and the other posts a password change whose body is a raw JSON object.
 */
package com.ixvatro.MdvCompanion.booking.service;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * HTTP client interface for booking-on-demand profile information.
 */
public interface BookingOnDemandProfileService {
    @GET("Personalization/OData/PersonalData")
    Call<JsonObject> getPersonalData(@Header("Authorization") String authHeader);

    @POST("Personalization/Account/ChangePassword")
    Call<ResponseBody> updatePassword(@Body JsonObject passwordRequest);
}
