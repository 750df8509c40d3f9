/*
 * Declares one no-argument callback, onRefresh, for implementing classes to provide.
 */
package de.norlalin.htd.android.lib;

public interface Refreshable {
	public void onRefresh();
}
