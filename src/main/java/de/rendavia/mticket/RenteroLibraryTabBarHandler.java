package de.rendavia.mticket;

/** A host app's handler that RenteroLibrary keeps for it. */
public interface RenteroLibraryTabBarHandler {
}
