package de.norlalin.htd.android.lib;

/**
 * Implemented by screens that can reload their content when asked.
 */
interface Refreshable {
	public void onRefresh();
}
