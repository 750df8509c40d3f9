package de.rendavia.mticket.ui.util;

import android.content.res.Resources;

import de.rentero.mobile.android.R;

/**
 * Resources looked up by name, and the language the shop's products are loaded in.
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    public static String getPackageName(Resources resources) {
        return resources.getResourcePackageName(R.string.rentero_products_language);
    }

    /** The id of the resource name of the type, or 0. */
    public static int getIdentifier(Resources resources, String name, String type) {
        return name == null ? 0 : resources.getIdentifier(name, type, getPackageName(resources));
    }

    /** The text of the string resource with this name, or the name itself. */
    public static CharSequence getText(Resources resources, String name) {
        int id = getIdentifier(resources, name, "string");
        return id != 0 ? resources.getText(id) : name;
    }

    /** The language of the products (the shop's static files are per language). */
    public static String getProductsVersion(Resources resources) {
        return resources.getString(R.string.rentero_products_language);
    }
}
