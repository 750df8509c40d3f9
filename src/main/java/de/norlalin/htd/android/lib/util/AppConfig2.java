package de.norlalin.htd.android.lib.util;

/**
 * The region the library works on and the product version to load for it (0 = all products).
 */
public final class AppConfig2 {
    public static int kvpId = -1;
    public static int pvId = 0;

    private AppConfig2() {
    }
}
