package de.rendavia.mticket;

/**
 * A host app's reference to a shop product: the shop reference and its path.
 */
public interface RenteRoMobileShopRelationData {

    String getTMSReference();

    String getTMSPath();
}
