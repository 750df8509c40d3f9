/*
 * Lets the presenter switch the screen between the login prompt and a profile's content.
 */
package com.ixvatro.MdvCompanion.booking.view;

import com.ixvatro.MdvCompanion.booking.model.BookingOnDemandProfile;

public interface BookingOnDemandMainView {
    void switchToLoginScreen();

    void switchToContentScreen(BookingOnDemandProfile profile);
}
