package de.norlalin.htd.android.lib.update;

/**
 * Told when a tariff download has finished, with what caused it.
 */
public interface UpdateListener {
    void onRegionEvent(RegionChangeEvent event);
}
