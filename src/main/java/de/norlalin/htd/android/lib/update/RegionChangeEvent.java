package de.norlalin.htd.android.lib.update;

/**
 * What started a tariff update.
 */
public enum RegionChangeEvent {
    REGION_CHANGED, APP_START
}
