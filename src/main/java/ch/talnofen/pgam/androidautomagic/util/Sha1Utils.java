package ch.talnofen.pgam.androidautomagic.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Provides helper methods for creation of SHA1 hashes.
 */
public class Sha1Utils {
    @NonNls
    private static final Logger logger = Logger.getLogger(Sha1Utils.class.getName());

    /**
     * Computed once at class load by creating a digest; SHA-1 yields 20 bytes.
     */
    private static final int digestLength = newSha1Digest().getDigestLength();

    private static final char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    private Sha1Utils() {
    }

    /**
     * Converts the {@code sha1} bytes array to a hex string.
     *
     * @param sha1 byte array of sha1 hash
     * @return hex string representation of {@code sha1}
     */
    @NotNull
    public static String toHex(@NotNull byte[] sha1) {
        Preconditions.checkNotNull(sha1);

        // Two hex characters per byte, so 20 bytes give 40 characters.
        StringBuilder hexOutput = new StringBuilder(sha1.length * 2);
        for (byte b : sha1) {
            // Masking with 0xff prevents sign extension of negative bytes. Example: (byte) 0xAB
            // gives hi 10 and lo 11, written as "ab".
            int hi = (b & 0xff) >> 4;
            int lo = (b & 0xff) & 0xf;
            hexOutput.append(hexDigits[hi]);
            hexOutput.append(hexDigits[lo]);
        }
        return hexOutput.toString();
    }

    /**
     * Creates a new sha1 hash object
     *
     * @return a new SHA1 MessageDigest
     */
    @NotNull
    public static MessageDigest newSha1Digest() {
        try {
            // A missing algorithm surfaces as an unchecked IllegalArgumentException.
            return MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            // this should *never* happen
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Creates the sha1 hash of {@code s}.
     *
     * @param s String
     * @return sha1 hash of {@code s}
     */
    @NotNull
    public static byte[] sha1Of(@NotNull String s) {
        MessageDigest sha1Digest = newSha1Digest();
        // getBytes() uses the platform default charset, so non-ASCII text can hash differently
        // across platforms.
        sha1Digest.update(s.getBytes());
        return sha1Digest.digest();
    }
}
