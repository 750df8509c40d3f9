package de.rendavia.mticket;

/** Told when the product (manifest) sync ends. */
public interface RenteroLibraryProductSyncEventListener {

    void onProductSyncFinished();

    void onProductSyncFailed(int statusCode);
}
