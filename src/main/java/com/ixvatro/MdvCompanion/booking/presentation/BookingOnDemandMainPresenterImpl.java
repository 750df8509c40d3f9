/*
 * Decides whether the booking screen shows its login prompt or the profile content, using the
 * login state and profile kept by the BookingOnDemandManager singleton. attachView stores the view
 * and at once calls setupPageViews, so the view's widgets must exist before attaching. A login
 * sends the username and password as a Basic Authorization header to the personal-data endpoint.
 * On success the manager merges the response into the profile and the view switches to content;
 * otherwise the dialog is reset with an error message.
 */
package com.ixvatro.MdvCompanion.booking.presentation;

import android.support.annotation.NonNull;

import com.google.gson.JsonObject;
import com.ixvatro.MdvCompanion.booking.BookingOnDemandManager;
import com.ixvatro.MdvCompanion.booking.model.BookingOnDemandProfile;
import com.ixvatro.MdvCompanion.booking.service.BookingOnDemandProfileService;
import com.ixvatro.MdvCompanion.booking.view.BookingOnDemandMainView;
import com.ixvatro.MdvCompanion.fragments.dialogFragments.LoginDialog;

import okhttp3.Credentials;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BookingOnDemandMainPresenterImpl implements BookingOnDemandMainPresenter {
    protected BookingOnDemandMainView mainView;
    private boolean isLoggedIn;
    private BookingOnDemandProfile bookingOnDemandProfile;

    /**
     * Taken from the manager once, when the presenter is constructed.
     */
    private final BookingOnDemandProfileService bookingOnDemandProfileService =
            BookingOnDemandManager.getInstance().provideBookingOnDemandProfileService();

    protected final boolean isViewAttached() {
        return mainView != null;
    }

    @Override
    public void attachView(@NonNull BookingOnDemandMainView mainView) {
        this.mainView = mainView;
        setupPageViews();
    }

    @Override
    public void detachView() {
        this.mainView = null;
    }

    public void setupPageViews() {
        // Reads the state fresh from the manager on each call rather than trusting the cached
        // fields.
        isLoggedIn = BookingOnDemandManager.getInstance().isLoggedIn();
        bookingOnDemandProfile = BookingOnDemandManager.getInstance().getProfile();
        if (isLoggedIn) {
            mainView.switchToContentScreen(bookingOnDemandProfile);
        } else {
            mainView.switchToLoginScreen();
        }
    }

    @Override
    public void startLoginProcess(final String username,
                                  final String password,
                                  final LoginDialog loginDialog,
                                  final Boolean shouldRememberLogin) {
        final BookingOnDemandProfile profile = new BookingOnDemandProfile();
        profile.username = username;
        profile.password = password;

        // The call runs asynchronously, so the callbacks may fire after the view has been
        // detached.
        bookingOnDemandProfileService.getPersonalData(Credentials.basic(username, password)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    isLoggedIn = true;
                    // The profile the manager returns becomes the cached profile shown on screen,
                    // not the local one that holds only the credentials.
                    bookingOnDemandProfile = BookingOnDemandManager.getInstance().updateProfile(profile, response.body());
                    BookingOnDemandManager.getInstance().setLoggedIn(shouldRememberLogin);
                    loginDialog.dismiss();
                    // The dialog is still dismissed when the view is gone, but the screen switch
                    // is skipped.
                    if (isViewAttached()) {
                        mainView.switchToContentScreen(bookingOnDemandProfile);
                    }
                } else if (response.code() == 401) {
                    loginDialog.setDialogState(LoginDialog.IDLE_STATE, "Wrong password or username. Please try again.");
                } else {
                    loginDialog.setDialogState(LoginDialog.IDLE_STATE, "Login failed. Please try again later.");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                loginDialog.setDialogState(LoginDialog.IDLE_STATE, "Could not connect. Please check your connection and try again.");
            }
        });
    }

    @Override
    public void logOutUser() {
        isLoggedIn = false;
        BookingOnDemandManager.getInstance().logOut();
        mainView.switchToLoginScreen();
    }
}
