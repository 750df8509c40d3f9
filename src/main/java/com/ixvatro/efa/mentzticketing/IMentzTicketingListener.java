/*
 * Callbacks that MentzTicketingManager posts to its listeners. A failed call gives
 * onTicketingError and no success callback for that call; onSignIn comes only after the follow-up
 * customer data and credit fetches have run.
 */
package com.ixvatro.efa.mentzticketing;

import com.ixvatro.efa.mentzticketing.data.MentzTicketingParentProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingProductCategory;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingPurchasedTicket;

import java.util.List;
import java.util.Map;

/** Hears the outcome of a MentzTicketingManager's calls, on the main thread. */
public interface IMentzTicketingListener
{
    void onSignIn(String customerNumber);

    void onSignOut();

    void onProductListLoaded(Map<MentzTicketingProductCategory, List<MentzTicketingParentProduct>> products);

    void onOrderListLoaded(List<MentzTicketingPurchasedTicket> orders);

    void onCreditCharged();

    void onTicketingError(MentzTicketingError error);

    void onPurchaseCompleted();
}
