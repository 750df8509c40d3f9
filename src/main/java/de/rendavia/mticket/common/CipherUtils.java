/*
 * Holds stateless helpers for reading backend data. getCipherKey builds an AES key from the
 * backend's cipher secret, decryptAes decrypts a byte array with such a key, and gunzip inflates
 * gzip bytes into a String. The helpers do not call each other, so callers combine them as they
 * need.
 */
package de.rendavia.mticket.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import de.rendavia.mticket.backend.BackendManager;

public final class CipherUtils {
    private static final String LOG_TAG = CipherUtils.class.getSimpleName();

    /**
     * Builds an AES key from the backend's cipher secret, zero-padded or cut to 16, 24 or 32 bytes.
     */
    public static Key getCipherKey() {
        // getBytes() encodes the secret with the platform default charset, so its byte length can
        // differ from its character count.
        byte[] bytes = BackendManager.getInstance().getCipherSecret().getBytes();
        byte[] keyBytes;

        // Picks the smallest valid AES key size that fits the secret. A 10-byte secret is padded
        // with zeros to 16 bytes, a 20-byte secret to 24, and a 40-byte secret is cut to its first
        // 32.
        if (bytes.length <= 16) {
            keyBytes = Arrays.copyOf(bytes, 16);
        } else if (bytes.length <= 24) {
            keyBytes = Arrays.copyOf(bytes, 24);
        } else {
            keyBytes = Arrays.copyOf(bytes, 32);
        }

        return new SecretKeySpec(keyBytes, "AES");
    }

	/**
	 * Decrypts AES/CBC data with a zero IV; returns null on failure.
	 */
	public static byte[] decryptAes(byte[] data, Key key) {
		byte[] output = null;
		
		try {
			// With NoPadding the input length must be a multiple of the 16-byte block size, or
			// doFinal throws and the method returns null. Any padding bytes in the plaintext stay
			// in the output.
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			byte[] ivBytes = new byte[cipher.getBlockSize()];
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivBytes));
			
			output = cipher.doFinal(data);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}

		// Null when any of the caught exceptions occurred; the stack trace is printed only.
		return output;
	}

    public static String gunzip(byte[] gzipContent) throws IOException {
        // The 32-byte size serves both as the inflater's input buffer size and as the chunk size
        // for each read.
        byte[] buffer = new byte[32];
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        ByteArrayInputStream memoryStream = new ByteArrayInputStream(gzipContent);
        GZIPInputStream gzipStream = null;

        try {
            // The constructor reads the gzip header and throws IOException for non-gzip input. The
            // exception reaches the caller after the finally block closes the streams.
            gzipStream = new GZIPInputStream(memoryStream, buffer.length);

            int length;
            do {
                length = gzipStream.read(buffer);
                if (length != -1) {
                    result.write(buffer, 0, length);
                }
            } while (length != -1);
        } finally {
            // Close errors are only printed, so they neither replace the returned text nor hide an
            // exception thrown while reading.
            try {
                if (gzipStream != null) {
                    gzipStream.close();
                }
                memoryStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // decode once so multi-byte characters are not split at buffer boundaries
        return new String(result.toByteArray());
    }
}
