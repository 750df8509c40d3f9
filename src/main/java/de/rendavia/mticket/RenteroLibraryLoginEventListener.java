package de.rendavia.mticket;

/** Told when the user logs in or out. */
public interface RenteroLibraryLoginEventListener {

    void onUserLoggedIn();

    void onUserLoggedOut();
}
