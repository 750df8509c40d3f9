/*
 * Holds the on-demand booking session as one shared instance: a logged-in flag and the user's
 * booking profile, both mirrored in app preferences through ProfileManager so they can outlive the
 * process. It also builds Retrofit service proxies with Gson conversion for the profile and trip
 * back ends. A profile arrives through updateProfile, which caches and stores it, and getProfile
 * later returns that cache or rebuilds it from preferences.
 */
package com.ixvatro.MdvCompanion.booking;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.booking.model.BookingOnDemandPersonalData;
import com.ixvatro.MdvCompanion.booking.model.BookingOnDemandProfile;
import com.ixvatro.MdvCompanion.booking.service.BookingOnDemandProfileService;
import com.ixvatro.MdvCompanion.booking.service.BookingOnDemandTripService;
import com.ixvatro.efa.profile.ProfileManager;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BookingOnDemandManager {

    /**
     * Created lazily by getInstance, so every caller shares this one object and its cached state.
     */
    private static BookingOnDemandManager instance = null;

    /**
     * In-memory copy of the profile; null until updateProfile runs or getProfile loads it from
     * preferences.
     */
    private BookingOnDemandProfile bookingOnDemandProfile = null;

    private boolean loggedIn;


    /**
     * Preference keys; the stored values are the string "true" and the serialized profile.
     */
    private static String PROFILE_MANAGER_IS_LOGGED_IN_KEY = "PROFILE_MANAGER_IS_LOGGED_IN_KEY";
    private static String PROFILE_BOOKING_ON_DEMAND_KEY = "PROFILE_BOOKING_ON_DEMAND_KEY";


    private BookingOnDemandManager() {
        // Starts from the stored flag with a "false" default, so only a remembered login is still
        // active after a restart.
        loggedIn = Boolean.valueOf(ProfileManager.getInstance().getAppPreference(PROFILE_MANAGER_IS_LOGGED_IN_KEY, "false"));
    }

    public static BookingOnDemandManager getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new BookingOnDemandManager();
            return instance;
        }
    }

    /**
     * Always marks the session logged in, but writes the flag to preferences only when
     * rememberLogIn is true, so null or false gives a login that lasts only for this process.
     */
    public void setLoggedIn(@Nullable Boolean rememberLogIn) {
        if (rememberLogIn != null && rememberLogIn) {
            ProfileManager.getInstance().setAppPreference(PROFILE_MANAGER_IS_LOGGED_IN_KEY, rememberLogIn.toString());
        }

        loggedIn = true;
    }

    public void logOut() {

        // Removing the key makes the constructor fall back to the "false" default on the next
        // start.
        ProfileManager.getInstance().removeAppPreference(PROFILE_MANAGER_IS_LOGGED_IN_KEY);
        loggedIn = false;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }


    /**
     * Each call builds a new Retrofit instance; Retrofit requires the base URL to end with a
     * slash.
     */
    private Retrofit provideRetrofit(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public BookingOnDemandProfileService provideBookingOnDemandProfileService() {
        Retrofit retrofit = provideRetrofit(CompanionAppConfig.getInstance().BookingOnDemand_Profile_BaseUrl);
        return retrofit.create(BookingOnDemandProfileService.class);
    }


    public BookingOnDemandTripService provideBookingOnDemandTripService() {
        Retrofit retrofit = provideRetrofit("http://trip-server.example:9000/");
        return retrofit.create(BookingOnDemandTripService.class);
    }

    /**
     * Replaces the cached profile with a new one holding the given credentials and, when the
     * "value" array is non-empty, its first element parsed as personal data. The profile is
     * written to preferences only after that parse succeeds; with an empty array or a parse
     * exception the returned and cached profile has no personal data and the stored copy stays as
     * it was.
     */
    public BookingOnDemandProfile updateProfile(BookingOnDemandProfile profile, JsonObject personalDataBody) {

        JsonArray personalDataJsonArray = personalDataBody.getAsJsonArray("value");

        bookingOnDemandProfile = new BookingOnDemandProfile();
        bookingOnDemandProfile.username = profile.username;
        bookingOnDemandProfile.password = profile.password;

        if (personalDataJsonArray.size() > 0) {
            Gson gson = new Gson();

            try {
                BookingOnDemandPersonalData bookingOnDemandPersonalData = gson.fromJson(personalDataJsonArray.get(0), BookingOnDemandPersonalData.class);
                bookingOnDemandProfile.personalData = bookingOnDemandPersonalData;

                ProfileManager.getInstance().setAppPreference(PROFILE_BOOKING_ON_DEMAND_KEY, bookingOnDemandProfile.serialize());
            } catch (Exception e) {

            }
        }

        return bookingOnDemandProfile;
    }

    @Nullable
    public BookingOnDemandProfile getProfile() {

        // The cached profile wins; otherwise it is rebuilt once from preferences and cached, and
        // null means nothing was ever stored.
        if (bookingOnDemandProfile == null) {
            String userProfileString = ProfileManager.getInstance().getAppPreference(PROFILE_BOOKING_ON_DEMAND_KEY);
            if (userProfileString == null) {
                return null;
            }
            bookingOnDemandProfile = BookingOnDemandProfile.create(userProfileString);
            return bookingOnDemandProfile;

        } else {
            return bookingOnDemandProfile;
        }
    }
}
