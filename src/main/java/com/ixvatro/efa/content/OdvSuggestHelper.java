package com.ixvatro.efa.content;

import com.ixvatro.common.contacts.ContactManager;

/** Suggests places for a typed text; with a contact manager, the user's contacts too. */
public class OdvSuggestHelper
{
    protected ContactManager contactManager;

    public void setContactManager(ContactManager contactManager)
    {
        this.contactManager = contactManager;
    }
}
