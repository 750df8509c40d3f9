/*
 * Turns a journey-planner Trip into the JSON body of an on-demand booking journey request.
 * generateJsonBookingJourneyRequestPayload stores the trip in a field and then calls the builders,
 * which all read that field, for user info, time band, legs and customer detail, wrapping them
 * under "bookingJourneyRequest". Each public-transport leg becomes an object with its origin,
 * destination, line and stop sequence. Every timestamp is rendered with the pattern
 * yyyy-MM-dd'T'HH:mm:ssZ in the device's default time zone.
 */
package com.ixvatro.MdvCompanion.booking;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class JsonTripGenerator {
    /**
     * Shared input of the builder methods, set only by generateJsonBookingJourneyRequestPayload;
     * generateJsonFromTrip is public but needs this field set first.
     */
    Trip trip;

    public JsonObject generateJsonBookingJourneyRequestPayload(Trip trip) {
        this.trip = trip;

        JsonObject mainObject = new JsonObject();

        JsonObject bookingJourneyRequestJsonObject = new JsonObject();

        bookingJourneyRequestJsonObject.add("userInfo", generateUserInfo());
        bookingJourneyRequestJsonObject.add("minMaxTimeBandGroup", generateMinMaxBandGroup());
        bookingJourneyRequestJsonObject.add("trip", generateJsonFromTrip());
        bookingJourneyRequestJsonObject.add("CustomerDetail", generateCustomerDetail());

        mainObject.add("bookingJourneyRequest", bookingJourneyRequestJsonObject);

        return mainObject;
    }

    private JsonElement generateCustomerDetail() {

        JsonObject customerDetailJsonObject = new JsonObject();

        // The customer reference is a fixed literal, not taken from the trip or the stored
        // profile.
        customerDetailJsonObject.addProperty("userRef", "id123");

        return customerDetailJsonObject;
    }

    private JsonElement generateMinMaxBandGroup() {
        JsonObject minMaxBandGroupObject = new JsonObject();

        // The band spans the whole trip, from the planned time of its origin to that of its
        // destination. Z prints a numeric offset, so 09:30 local time in UTC+1 comes out as
        // ...T09:30:00+0100.
        minMaxBandGroupObject.addProperty("earliestDepartureTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(trip.getOrigin().getPlannedTime())));
        minMaxBandGroupObject.addProperty("latestArrivalTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(trip.getDestination().getPlannedTime())));

        return minMaxBandGroupObject;
    }

    private JsonElement generateUserInfo() {

        JsonObject userInfoJsonObject = new JsonObject();

        // Every accessibility and luggage need is sent as false; none is read from the trip or the
        // user.
        userInfoJsonObject.addProperty("wheelchair", false);
        userInfoJsonObject.addProperty("walkingFrame", false);
        userInfoJsonObject.addProperty("walkingStick", false);
        userInfoJsonObject.addProperty("walkingImpaired", false);
        userInfoJsonObject.addProperty("pram", false);
        userInfoJsonObject.addProperty("visuallyImpaired", false);
        userInfoJsonObject.addProperty("hearingImpaired", false);
        userInfoJsonObject.addProperty("bikeTransport", false);
        userInfoJsonObject.addProperty("readingImpaired", false);
        userInfoJsonObject.addProperty("boardingAssistance", false);
        userInfoJsonObject.addProperty("alightingAssistance", false);

        return userInfoJsonObject;
    }

    public JsonObject generateJsonFromTrip() {

        JsonObject tripJsonObject = new JsonObject();

        // rating and isAdditional are constants; only the legs depend on the trip.
        tripJsonObject.addProperty("rating", 0);
        tripJsonObject.addProperty("isAdditional", false);

        initLegs(tripJsonObject);

        return tripJsonObject;
    }

    private void initLegs(JsonObject tripJsonObject) {

        JsonArray legsJsonArray = new JsonArray();
        // Numbering starts at 1 and advances only for legs that are kept, so walk, bus, walk, tram
        // yields indexes 1 and 2 with no gaps.
        int index = 1;

        for (PartialTrip pt : trip.getPartialTrips()) {

           // Sections flagged as individual transport are left out of the legs entirely.
           if (!pt.isIndividualTransport()) {

               JsonObject partialTripJsonObject = new JsonObject();
               partialTripJsonObject.addProperty("index", index++);
               // Planned stamps are in milliseconds and the difference is truncated to whole
               // seconds, e.g. 10:00 to 10:25 gives 1,500,000 ms and a duration of 1500.
               partialTripJsonObject.addProperty("duration", TimeUnit.MILLISECONDS.toSeconds(pt.getPlannedArrivalStamp() - pt.getPlannedDepartureStamp()));

               partialTripJsonObject.add("origin", genereateJsonFromOdv(pt.getOrigin(), "origin"));
               partialTripJsonObject.add("destination", genereateJsonFromOdv(pt.getDestination(), "destination"));
               partialTripJsonObject.add("transportation", generateJsonFromLineInformation(pt.getLine()));
               partialTripJsonObject.add("stopSequence", generatePassedStopsFromPartialTrip(pt));

               legsJsonArray.add(partialTripJsonObject);
           }
        }



        tripJsonObject.add("legs", legsJsonArray);
    }


    private JsonObject genereateJsonFromOdv(Odv odv, String type) {
        JsonObject odvJsonObject = new JsonObject();

        odvJsonObject.addProperty("isGlobalId", false);

        // The stateless ID is preferred when present; otherwise the plain ID is sent.
        if (odv.getStatelessID() != null) {
            odvJsonObject.addProperty("id", odv.getStatelessID());
        } else {
            odvJsonObject.addProperty("id", odv.getID());
        }

        // The name omits the platform, which goes separately into disassembledName when known.
        odvJsonObject.addProperty("name", odv.getNameWithoutPlatform());


        if (odv.getPlatformString() != null) {
            odvJsonObject.addProperty("disassembledName", odv.getPlatformString());
        }

        odvJsonObject.addProperty("type", "stop");


        // -1.0 on either axis counts as no coordinate, so coord is written only when both values
        // differ from it.
        if (odv.getCoordX() != -1.0 && odv.getCoordY() != -1.0) {
            JsonArray coordArray = new JsonArray();

            coordArray.add(new JsonPrimitive(odv.getCoordX()));
            coordArray.add(new JsonPrimitive(odv.getCoordY()));

            odvJsonObject.add("coord", coordArray);
        }

        // type picks the time fields: origin gets departure times, destination gets arrival times,
        // passedStop gets all four from the stop's additional information, and any other type adds
        // none. Estimated values come from getRealTime.
        if ("origin".equals(type)) {
            odvJsonObject.addProperty("departureTimePlanned",  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(odv.getPlannedTime())));
            odvJsonObject.addProperty("departureTimeEstimated", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(odv.getRealTime())));
        } else if ("destination".equals(type)) {
            odvJsonObject.addProperty("arrivalTimePlanned",  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(odv.getPlannedTime())));
            odvJsonObject.addProperty("arrivalTimeEstimated", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(odv.getRealTime())));
        } else if ("passedStop".equals(type)) {
            odvJsonObject.addProperty("arrivalTimePlanned",  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(odv.getAdditionalStopInformation().arrivalPlannedTime)));
            odvJsonObject.addProperty("departureTimePlanned",  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(odv.getAdditionalStopInformation().departurePlannedTime)));
            odvJsonObject.addProperty("arrivalTimeEstimated",  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(odv.getAdditionalStopInformation().arrivalRealTime)));
            odvJsonObject.addProperty("departureTimeEstimated",  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(odv.getAdditionalStopInformation().departureRealTime)));
        }

        return odvJsonObject;
    }


    private JsonElement generateJsonFromLineInformation(Line line) {
        JsonObject lineJsonObject = new JsonObject();

        // The line number fills both disassembledName and number; description is added only when
        // non-null.
        lineJsonObject.addProperty("id", line.getEfaLineID());
        lineJsonObject.addProperty("name", line.getName());
        lineJsonObject.addProperty("disassembledName", line.getNumber());
        lineJsonObject.addProperty("number", line.getNumber());
        if (line.getDescription() != null) {
            lineJsonObject.addProperty("description", line.getDescription());
        }

        return lineJsonObject;
    }

    private JsonElement generatePassedStopsFromPartialTrip(PartialTrip pt) {
        JsonArray  passedStopsJsonArray = new JsonArray();

        // The first passed stop is encoded as an origin, the last as a destination and the rest as
        // intermediate stops; with one stop only the origin branch runs, and with two there are no
        // intermediate entries.
        for (int i = 0; i < pt.getPassedStops().size(); i++) {
            // The elements of getPassedStops are cast to Odv so they can go through
            // genereateJsonFromOdv.
            Odv odv = (Odv) pt.getPassedStops().get(i);

            if (i == 0) {
                passedStopsJsonArray.add(genereateJsonFromOdv(odv, "origin"));
            } else if (i == pt.getPassedStops().size() - 1) {
                passedStopsJsonArray.add(genereateJsonFromOdv(odv, "destination"));
            } else {
                passedStopsJsonArray.add(genereateJsonFromOdv(odv, "passedStop"));
            }
        }

        return passedStopsJsonArray;
    }

}
