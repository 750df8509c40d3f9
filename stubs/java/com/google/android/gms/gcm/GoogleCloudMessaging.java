package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the push service's client (no registry serves it, and the service is an outside
 * one): it hands this app install a device token of its own, the same on each call until the app's
 * data is cleared, and delivers no messages.
 */
public class GoogleCloudMessaging
{
    private final SharedPreferences tokens;

    private GoogleCloudMessaging(Context context)
    {
        tokens = context.getSharedPreferences("standin.push.tokens", Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context)
    {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /** The install's token for these senders. */
    public synchronized String register(String... senderIds) throws IOException
    {
        if (senderIds.length == 0 || senderIds[0] == null)
        {
            throw new IOException("INVALID_SENDER");
        }
        String key = String.join(",", senderIds);
        String token = tokens.getString(key, null);
        if (token == null)
        {
            token = senderIds[0] + ":" + UUID.randomUUID();
            tokens.edit().putString(key, token).apply();
        }
        return token;
    }
}
