package com.ixvatro.efa.mentzticketing.data;

import java.io.Serializable;

/** A group of products in the shop (e.g. single tickets). */
public class MentzTicketingProductCategory implements Serializable
{
    private String name;

    public String getName()
    {
        return name;
    }
}
