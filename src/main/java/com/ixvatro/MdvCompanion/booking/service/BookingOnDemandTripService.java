/*
 * Declares one Retrofit call that posts a JSON trip request to the AST path and returns a JSON
 * reply.
 */
package com.ixvatro.MdvCompanion.booking.service;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * HTTP client interface for booking-on-demand trips.
 */
public interface BookingOnDemandTripService {
    @POST("AST")
    Call<JsonObject> askForAvailability(@Body JsonObject tripRequest);
}
