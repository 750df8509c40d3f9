package io.fabric.sdk.android;

/** Stand-in for the Fabric SDK (not served by any registry): a kit Fabric.with starts. */
public abstract class Kit
{
}
