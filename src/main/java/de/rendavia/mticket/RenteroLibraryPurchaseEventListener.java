package de.rendavia.mticket;

/** Told when a purchase ends or is interrupted. */
public interface RenteroLibraryPurchaseEventListener {

    void onPurchaseFinished();

    void onPurchaseInterrupted();
}
