package com.ixvatro.efa.profile;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/** Keeps the push service's token for this app (registration id) and asks the service for one. */
public class GoogleCloudMessagingManager
{
    private static final String PROPERTY_REG_ID = "registration_id";
    private static GoogleCloudMessagingManager instance;

    public static synchronized GoogleCloudMessagingManager getInstance()
    {
        if (instance == null)
        {
            instance = new GoogleCloudMessagingManager();
        }
        return instance;
    }

    /** The stored token, "" when there is none. */
    public String getRegistrationId(Context context)
    {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    public void storeRegistrationId(Context context, String regId)
    {
        preferences(context).edit().putString(PROPERTY_REG_ID, regId).apply();
    }

    /** The stored token, else a new one from the push service for this sender. Blocks: not on the main thread. */
    public String register(Context context, String senderId) throws IOException
    {
        String regId = getRegistrationId(context);
        return regId.isEmpty() ? GoogleCloudMessaging.getInstance(context).register(senderId) : regId;
    }

    private static SharedPreferences preferences(Context context)
    {
        return context.getSharedPreferences(GoogleCloudMessagingManager.class.getSimpleName(), Context.MODE_PRIVATE);
    }
}
