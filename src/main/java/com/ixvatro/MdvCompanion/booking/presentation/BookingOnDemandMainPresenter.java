/*
 * Contract the booking screen's view calls into: attach and detach the view, pick the login or
 * content screen, run a login from the dialog, and log out.
 */
package com.ixvatro.MdvCompanion.booking.presentation;

import android.support.annotation.NonNull;

import com.ixvatro.MdvCompanion.booking.view.BookingOnDemandMainView;
import com.ixvatro.MdvCompanion.fragments.dialogFragments.LoginDialog;

public interface BookingOnDemandMainPresenter {
    void attachView(@NonNull BookingOnDemandMainView mainView);

    void detachView();

    void setupPageViews();

    void startLoginProcess(String username, String password, LoginDialog loginDialog, Boolean shouldRememberLogin);

    void logOutUser();
}
