package de.rendavia.mticket.fragment.context;

import android.support.v4.app.Fragment;

/**
 * Provides access to the CartContext.
 */
public interface CartContextProvider {

    /**
     * Retrieve the CartContext object.
     */
    CartContext getCartContext();

    /**
     * The fragment that holds the context; CartContextFragment returns itself.
     */
    Fragment getFragment();

    /**
     * Wipe the data of the CartContext and its persisted copy.
     */
    void clear();

}
