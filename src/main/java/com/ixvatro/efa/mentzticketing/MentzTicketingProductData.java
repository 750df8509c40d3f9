package com.ixvatro.efa.mentzticketing;

import com.ixvatro.efa.mentzticketing.data.MentzTicketingParentProduct;

import java.io.Serializable;
import java.util.HashMap;

/** A product with one of its variants chosen and options filled in beforehand (from a trip or an order). */
public class MentzTicketingProductData implements Serializable
{
    private final MentzTicketingParentProduct product;
    private final String childSku;
    private final HashMap<String, String> customOptions;

    public MentzTicketingProductData(MentzTicketingParentProduct product, String childSku, HashMap<String, String> customOptions)
    {
        this.product = product;
        this.childSku = childSku;
        this.customOptions = customOptions;
    }

    public MentzTicketingParentProduct getProduct()
    {
        return product;
    }

    public String getChildSku()
    {
        return childSku;
    }

    public HashMap<String, String> getCustomOptions()
    {
        return customOptions;
    }
}
