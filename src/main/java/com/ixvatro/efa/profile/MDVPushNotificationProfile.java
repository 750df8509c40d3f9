package com.ixvatro.efa.profile;

import com.google.gson.Gson;

/**
 * This device at the push server: the push service's token, the id the server gave for it and
 * whether general messages are wanted. Kept as JSON in the app preference PROFILE_PUSH_USER.
 */
public class MDVPushNotificationProfile
{
    public String osType = "Android";
    public String deviceToken = "";
    public String deviceId = null;
    public boolean genericMessages = true;

    public static MDVPushNotificationProfile create()
    {
        return new MDVPushNotificationProfile();
    }

    public static MDVPushNotificationProfile create(String value)
    {
        return new Gson().fromJson(value, MDVPushNotificationProfile.class);
    }

    public String serialize()
    {
        return new Gson().toJson(this);
    }
}
