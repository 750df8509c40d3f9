package de.rendavia.mticket;

import android.location.Location;

/**
 * A place as the host app hands it to the library (e.g. a stop from its journey planner).
 */
public interface RenteRoMobileShopLocation {

    int getTMSType();

    String getTMSIdentifier();

    String getTMSName();

    String getTMSRegion();

    Location getTMSGeoLocation();
}
