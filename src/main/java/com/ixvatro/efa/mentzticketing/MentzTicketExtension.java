package com.ixvatro.efa.mentzticketing;

import java.io.Serializable;

/** What a trip's ticket gets when the ticketing server sells it: the product to open for it. */
public class MentzTicketExtension implements Serializable
{
    private final MentzTicketingProductData productData;

    public MentzTicketExtension(MentzTicketingProductData productData)
    {
        this.productData = productData;
    }

    public MentzTicketingProductData getProductData()
    {
        return productData;
    }
}
