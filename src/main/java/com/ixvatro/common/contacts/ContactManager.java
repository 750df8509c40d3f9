package com.ixvatro.common.contacts;

import android.content.Context;

/** Access to the device's contacts, offered to the stop search when the user allows it. */
public class ContactManager
{
    protected final Context context;

    public ContactManager(Context context)
    {
        this.context = context;
    }
}
