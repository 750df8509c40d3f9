/*
 * Bundles login credentials, email and nested personal data into one Serializable object that
 * round-trips through JSON with Gson. Its own fields are keyed by their Java names, while the
 * fields inside personalData keep their capitalised keys.
 */
package com.ixvatro.MdvCompanion.booking.model;

import com.google.gson.Gson;

import java.io.Serializable;

@SuppressWarnings("unused")
public class BookingOnDemandProfile implements Serializable {
    public static BookingOnDemandProfile create(String value) {
        Gson gson = new Gson();
        return gson.fromJson(value, BookingOnDemandProfile.class);
    }

    public String serialize() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public String username;
    public String password;
    public String email;
    public BookingOnDemandPersonalData personalData;
}
