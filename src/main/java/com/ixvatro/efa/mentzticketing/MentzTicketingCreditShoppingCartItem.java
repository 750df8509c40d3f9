package com.ixvatro.efa.mentzticketing;

import com.ixvatro.efa.mentzticketing.data.MentzTicketingParentProduct;

/** Packs of credit to charge for a credit product (its price and credits per pack). */
public class MentzTicketingCreditShoppingCartItem extends MentzTicketingShoppingCartItem
{
    private final MentzTicketingParentProduct creditProduct;

    public MentzTicketingCreditShoppingCartItem(MentzTicketingParentProduct creditProduct)
    {
        super(null, 1);
        this.creditProduct = creditProduct;
    }

    @Override
    public String getSku()
    {
        return creditProduct.getSku();
    }

    @Override
    public float getPrice()
    {
        return creditProduct.getPrice();
    }

    @Override
    public String getName()
    {
        return creditProduct.getName();
    }
}
