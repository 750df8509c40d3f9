/*
 * Bundles the five values one fragment transaction needs into a value object. The fields are set
 * once in the constructor and afterwards only read through getters, since the class has no
 * setters.
 */
package de.rendavia.mticket;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Daten einer Fragment-Transaktion: Fragment, Backstack-Flag, Tag, Argumente und Container-ID.
 */
public final class FragmentTransactionData {
    private Fragment fragment;
    private boolean addToBackStack;
    private String tag;
    private Bundle arguments;
    private int containerId;

    /**
     * Stores each argument as given, without null checks or copying, so the caller's Fragment and
     * Bundle instances are the ones later readers receive.
     */
    public FragmentTransactionData(Fragment fragment, boolean addToBackStack, String tag, Bundle arguments, int containerId) {
        this.fragment = fragment;
        this.addToBackStack = addToBackStack;
        this.tag = tag;
        this.arguments = arguments;
        this.containerId = containerId;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public boolean getAddToBackStack() {
        return addToBackStack;
    }

    public String getTag() {
        return tag;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public int getContainerId() {
        return containerId;
    }

}
