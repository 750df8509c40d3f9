/*
 * Empty package-private class with no members and no behaviour.
 */
package de.norlalin.htd.android.lib;

class PlaceholderHolder {
}
