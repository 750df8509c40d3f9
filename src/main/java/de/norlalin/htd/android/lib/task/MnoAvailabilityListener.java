package de.norlalin.htd.android.lib.task;

/**
 * Told whether mobile-operator billing is available.
 */
public interface MnoAvailabilityListener {
    void onMnoAvailabilityChecked(boolean available);
}
