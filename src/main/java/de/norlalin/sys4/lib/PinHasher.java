package de.norlalin.sys4.lib;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The PIN as it is sent: the MD5 of its UTF-8 bytes as 32 lower-case hex characters.
 */
public class PinHasher {
    private final String hash;

    public PinHasher(String pin) {
        StringBuilder sb = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("MD5").digest(pin.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b & 0xFF));
            }
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        hash = sb.toString();
    }

    public String getHash() {
        return hash;
    }
}
