package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics crash reporter (not served by any registry): a kit for
 * Fabric.with that reports nothing.
 */
public class Crashlytics extends Kit
{
}
