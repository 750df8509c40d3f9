package com.ixvatro.efa.mentzticketing.data;

import java.io.Serializable;

/**
 * One variant of a product that the server sells under its own sku, e.g. a single ticket for a
 * number of zones (units, as the journey planner names them).
 */
public class MentzTicketingChildProduct implements Serializable
{
    private String sku;
    private String name;
    private String units;
    private float price;
    private int validityMinutes;
    private int validityMinutesWeekend;
    private int numCredits;
    private MentzTicketingParentProduct parentProduct;

    public String getSku()
    {
        return sku;
    }

    public String getName()
    {
        return name;
    }

    public String getUnits()
    {
        return units;
    }

    public float getPrice()
    {
        return price;
    }

    public int getValidityMinutes()
    {
        return validityMinutes;
    }

    /** Validity from a start on a Saturday, Sunday or holiday; 0 when it is the same as on workdays. */
    public int getValidityMinutesWeekend()
    {
        return validityMinutesWeekend;
    }

    /** The credits one ticket costs, for a credit product. */
    public int getNumCredits()
    {
        return numCredits;
    }

    public MentzTicketingParentProduct getParentProduct()
    {
        return parentProduct;
    }

    void setParentProduct(MentzTicketingParentProduct parentProduct)
    {
        this.parentProduct = parentProduct;
    }
}
