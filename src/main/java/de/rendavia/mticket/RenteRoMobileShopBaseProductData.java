package de.rendavia.mticket;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Date;
import java.util.List;

/**
 * What the host app knows of a ticket it wants to sell: quantity, start of validity, tariff
 * zones, the trip's stops and the price it showed. Values it does not know are null (0 for the
 * quantity).
 */
public interface RenteRoMobileShopBaseProductData {

    int getTMSQuantity();

    Date getTMSValidityBegin();

    List<String> getTMSTariffZoneIdentifiers();

    RenteRoMobileShopLocation getTMSStartLocation();

    List<? extends RenteRoMobileShopLocation> getTMSViaLocations();

    RenteRoMobileShopLocation getTMSDestinationLocation();

    BigDecimal getTMSPrice();

    Currency getTMSCurrency();
}
