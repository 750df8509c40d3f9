package de.rendavia.mticket.inspection;

/**
 * A screen that hears of ticket inspections.
 */
public interface ProductCallbacks {

    void onTicketInspectionInProgress(TicketInspectionEvent event);

    void onTicketInspectionFinished();
}
