/*
 * Holds inspection callbacks in a copy-on-write set; unregister removes the given one, and
 * removing one that is not in the set does nothing.
 */
package de.rendavia.mticket.inspection;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The screens that hear of ticket inspections.
 */
public class ReceiverRegistry {

    private final CopyOnWriteArraySet<ProductCallbacks> callbacks = new CopyOnWriteArraySet<>();

    public void unregister(Context context, ProductCallbacks productCallbacks) {
        callbacks.remove(productCallbacks);
    }
}
