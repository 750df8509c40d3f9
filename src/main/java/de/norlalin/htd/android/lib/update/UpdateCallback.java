package de.norlalin.htd.android.lib.update;

/**
 * Told when an update has finished, with the server's message if it sent one.
 */
public interface UpdateCallback {
    void onComplete();

    void onComplete(String message);
}
