/*
 * Listener that AsyncCallbackTask notifies when its background work finishes.
 */
package de.norlalin.htd.android.lib.util;

public interface TaskCallback
{
    void onDone();    
}
