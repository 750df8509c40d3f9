/*
 * Wraps Android's Base64. Decoding uses the DEFAULT flag, and encoding returns one line with no
 * line breaks.
 */
package de.norlalin.sys4.lib;

import android.util.Base64;

/**
 * Base64 as the connector hands tickets over.
 */
public final class Base64Codec {
    private Base64Codec() {
    }

    public static byte[] decode(byte[] data, int offset, int length) {
        return Base64.decode(data, offset, length, Base64.DEFAULT);
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
