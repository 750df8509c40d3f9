/*
 * Maps a person's name, birthday and address onto fields named by the capitalised JSON keys in
 * each SerializedName, and converts between that object and a JSON string with a fresh Gson on
 * each call.
 */
package com.ixvatro.MdvCompanion.booking.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("unused")
public class BookingOnDemandPersonalData implements Serializable {
    /**
     * Unknown JSON keys are ignored, and absent ones leave fields at null, or 0 for id.
     */
    public static BookingOnDemandPersonalData create(String value) {
        Gson gson = new Gson();
        return gson.fromJson(value, BookingOnDemandPersonalData.class);
    }

    public String serialize() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    @SerializedName("ID")
    public long id;

    @SerializedName("LastName")
    public String lastName;

    @SerializedName("FirstName")
    public String firstName;

    @SerializedName("Birthday")
    public String birthday;

    @SerializedName("Street1")
    public String street1;

    @SerializedName("Street2")
    public String street2;

    @SerializedName("Postcode")
    public String postcode;

    @SerializedName("Locality")
    public String locality;

    @SerializedName("CountryCode")
    public String countryCode;

    @SerializedName("Title")
    public String title;

    @SerializedName("County")
    public String county;
}
