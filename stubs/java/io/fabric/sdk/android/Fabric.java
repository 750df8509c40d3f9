package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric SDK (not served by any registry): with() takes the app's kits and
 * starts nothing; no report leaves the device.
 */
public class Fabric
{
    public static Fabric with(Context context, Kit... kits)
    {
        return new Fabric();
    }
}
