package com.ixvatro.common.contacts;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.support.v4.content.ContextCompat;

import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;
import java.util.Locale;

/** Access to the device's contacts, offered to the stop search when the user allows it. */
public class ContactManager
{
    protected final Context context;

    public ContactManager(Context context)
    {
        this.context = context;
    }

    /**
     * The postal addresses of the contacts whose name or address holds the text, as address places
     * named "contact, address"; none without the READ_CONTACTS permission.
     */
    public ArrayList<Odv> findAddresses(String text)
    {
        ArrayList<Odv> found = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
        {
            return found;
        }
        String typed = text.trim().toLowerCase(Locale.GERMAN);
        Cursor addresses = context.getContentResolver().query(StructuredPostal.CONTENT_URI,
                new String[] {StructuredPostal.DISPLAY_NAME, StructuredPostal.FORMATTED_ADDRESS}, null, null, null);
        while (addresses != null && addresses.moveToNext())
        {
            String name = addresses.getString(0);
            String address = addresses.getString(1);
            if (address != null && (name + "\n" + address).toLowerCase(Locale.GERMAN).contains(typed))
            {
                address = address.replace("\n", ", ");
                found.add(new Odv(Odv.TYPE_ODV_ADDRESS, address, name + ", " + address));
            }
        }
        if (addresses != null)
        {
            addresses.close();
        }
        return found;
    }
}
