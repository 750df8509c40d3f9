package com.ixvatro.efa.mentzticketing.views.listener;

import com.ixvatro.efa.mentzticketing.MentzTicketingShoppingCartItem;

/** Hears a product view: a ticket to buy, or a stop to choose for the option of that name. */
public interface MentzTicketingProductViewListener
{
    void onAddToCart(MentzTicketingShoppingCartItem shoppingCartItem);

    void onOdvSuggestRequired(String odvSuggestType);
}
