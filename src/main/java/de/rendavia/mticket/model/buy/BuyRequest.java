package de.rendavia.mticket.model.buy;

/**
 * The purchase of the priced cart.
 */
public class BuyRequest {
}
