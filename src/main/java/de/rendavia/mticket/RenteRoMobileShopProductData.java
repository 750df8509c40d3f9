package de.rendavia.mticket;

import java.util.List;

/**
 * A ticket of the host app named by product identifier, owner and sub products.
 */
public interface RenteRoMobileShopProductData extends RenteRoMobileShopBaseProductData {

    String getTMSProductIdentifier();

    String getTMSProductOwnerIdentifier();

    List<String> getTMSSubProducts();
}
