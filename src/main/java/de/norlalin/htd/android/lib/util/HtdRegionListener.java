package de.norlalin.htd.android.lib.util;

/**
 * Told when {@link RegionSwitcher} has made a region active.
 */
public interface HtdRegionListener {
    void onHtdRegionChanged();
}
