/*
 * Receives the result of a relation product request: the loaded product or a failure message, each
 * with the relation data asked for.
 */
package de.rendavia.mticket;

/** The answer to RenteroLibrary.loadRelationProduct. */
public interface RenteroLibraryRelationProductRequestCallback {

    void onRelationProductLoaded(RenteRoMobileShopRelationData relationData, RenteRoMobileShopRelationProduct product);

    void onRelationProductDownloadFailed(RenteRoMobileShopRelationData relationData, CharSequence message);
}
