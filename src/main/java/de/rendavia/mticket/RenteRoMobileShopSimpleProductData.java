package de.rendavia.mticket;

/**
 * A ticket of the host app named by the identifier of a shop preset.
 */
public interface RenteRoMobileShopSimpleProductData extends RenteRoMobileShopBaseProductData {

    String getTMSIdentifier();
}
