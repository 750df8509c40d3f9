package de.norlalin.sys4.lib;

/**
 * Reversible byte encoding of mservice bodies: each byte is mixed with a rolling key, then
 * written as Base64. A reply that is not plain XML is read back with {@link #decode}.
 */
public final class DataCodec {
    private DataCodec() {
    }

    public static String encode(byte[] data) {
        return Base64Codec.encode(mix(data));
    }

    public static byte[] decode(String text) {
        byte[] raw = text.trim().getBytes();
        return mix(Base64Codec.decode(raw, 0, raw.length));
    }

    private static byte[] mix(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ (0x5A + i) & 0xFF);
        }
        return out;
    }
}
