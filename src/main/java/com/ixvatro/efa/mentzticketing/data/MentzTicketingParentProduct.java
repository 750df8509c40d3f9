package com.ixvatro.efa.mentzticketing.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A product of the shop with its variants and the options it asks for. A credit product is paid
 * with credits: its price buys one pack of credits (CreditProductInfo), its variants cost credits.
 * efaTicketKey names the journey planner's ticket it sells, if any.
 */
public class MentzTicketingParentProduct implements Serializable
{
    private String sku;
    private String name;
    private String description;
    private String efaTicketKey;
    private float price;
    private CreditProductInfo creditProductInfo;
    private ArrayList<MentzTicketingCustomOption> customOptions = new ArrayList<>();
    private ArrayList<MentzTicketingChildProduct> children = new ArrayList<>();

    public String getSku()
    {
        return sku;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public String getEfaTicketKey()
    {
        return efaTicketKey;
    }

    public float getPrice()
    {
        return price;
    }

    /** Null unless this is a credit product. */
    public CreditProductInfo getCreditProductInfo()
    {
        return creditProductInfo;
    }

    public List<MentzTicketingCustomOption> getCustomOptions()
    {
        return customOptions;
    }

    public List<MentzTicketingChildProduct> getChildren()
    {
        return children;
    }

    /** Points the variants at this product (after reading it from the server). */
    public MentzTicketingParentProduct linkChildren()
    {
        for (MentzTicketingChildProduct child : children)
        {
            child.setParentProduct(this);
        }
        return this;
    }

    public static class CreditProductInfo implements Serializable
    {
        private String chargeSKU;
        private int numberOfCreditsToAdd;

        /** The key of the user's credit this product uses and charges. */
        public String getChargeSKU()
        {
            return chargeSKU;
        }

        public int getNumberOfCreditsToAdd()
        {
            return numberOfCreditsToAdd;
        }
    }
}
