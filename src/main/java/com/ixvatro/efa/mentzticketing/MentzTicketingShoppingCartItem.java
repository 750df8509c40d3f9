/*
 * One cart line for MentzTicketingManager, which turns it into JSON through getSku, getQuantity
 * and getCustomOptions. The name and price come from the chosen child product, or from the credit
 * product in the credit subclass.
 */
package com.ixvatro.efa.mentzticketing;

import com.ixvatro.efa.mentzticketing.data.MentzTicketingChildProduct;

import java.io.Serializable;
import java.util.HashMap;

/** A ticket to buy: the product variant, how many, and its options by name (validFrom, originStop, ...). */
public class MentzTicketingShoppingCartItem implements Serializable
{
    /**
     * Null for credit items, whose subclass overrides getSku, getPrice and getName;
     * getChildProduct then returns null.
     */
    private final MentzTicketingChildProduct childProduct;
    private int quantity;
    /**
     * Values stay objects here and the manager sends each as String.valueOf(value); adding a name
     * again replaces its value.
     */
    private final HashMap<String, Object> customOptions = new HashMap<>();

    public MentzTicketingShoppingCartItem(MentzTicketingChildProduct childProduct, int quantity)
    {
        this.childProduct = childProduct;
        this.quantity = quantity;
    }

    public MentzTicketingChildProduct getChildProduct()
    {
        return childProduct;
    }

    /** The sku the server sells this item under. */
    public String getSku()
    {
        return childProduct.getSku();
    }

    public float getPrice()
    {
        return childProduct.getPrice();
    }

    public String getName()
    {
        // The parent product's name, a space, then the variant's name.
        return childProduct.getParentProduct().getName() + " " + childProduct.getName();
    }

    public int getQuantity()
    {
        return quantity;
    }

    public void setQuantity(int quantity)
    {
        this.quantity = quantity;
    }

    public HashMap<String, Object> getCustomOptions()
    {
        return customOptions;
    }

    public void addCustomOption(String name, Object value)
    {
        customOptions.put(name, value);
    }

    @Override
    public String toString()
    {
        return quantity + " x " + getSku() + " " + customOptions;
    }
}
