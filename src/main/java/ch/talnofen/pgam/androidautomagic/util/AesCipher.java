/*
 * Turns a text and an access key into an upper-case hex string of AES ciphertext. encrypt passes
 * the key bytes to generateKey, which seeds a SHA1PRNG generator and has a KeyGenerator draw a
 * 128-bit key from it. encryptBytes then runs one AES encryption over the text bytes, and toHex
 * renders the result as two hex digits per byte. No state is kept between calls.
 */
package ch.talnofen.pgam.androidautomagic.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class AesCipher {

	/**
	 * Encrypts the given string with an AES key derived from the given access key
	 * @param accessKey the seed the AES key is derived from
	 * @param strToEncrypt the text to encrypt
	 * @return the encrypted bytes as upper case hex string
	 * @throws java.security.InvalidKeyException
	 * @throws java.security.NoSuchAlgorithmException
	 * @throws javax.crypto.BadPaddingException
	 * @throws javax.crypto.IllegalBlockSizeException
	 * @throws javax.crypto.NoSuchPaddingException
	 */
	public static String encrypt(@NonNls @NotNull String accessKey, @NotNull String strToEncrypt) throws
                                                                                                  InvalidKeyException,
                                                                                                  NoSuchAlgorithmException,
                                                                                                  BadPaddingException,
                                                                                                  IllegalBlockSizeException,
                                                                                                  NoSuchPaddingException {
		// Both strings become bytes in the platform default charset, so the ciphertext of
		// non-ASCII text depends on that charset.
		return toHex(encryptBytes(generateKey(accessKey.getBytes()), strToEncrypt.getBytes()));
	}

	/**
	 * Derives a 128 bit AES key from the given seed bytes.
	 */
	private static byte[] generateKey(byte[] bytes) throws NoSuchAlgorithmException {
		KeyGenerator keygen = KeyGenerator.getInstance("AES");
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		// The seed is set before the generator produces any output, and keygen.init then uses this
		// generator as the randomness source for the 128-bit key.
		random.setSeed(bytes);
		keygen.init(128, random);
		SecretKey skey = keygen.generateKey();
		// Returns the raw key bytes, 16 of them for a 128-bit AES key.
		return skey.getEncoded();
	}

	@NotNull
    private static byte[] encryptBytes(byte[] keyBytes, byte[] bytes) throws InvalidKeyException,
                                                                          NoSuchAlgorithmException,
                                                                          BadPaddingException,
                                                                          IllegalBlockSizeException,
                                                                          NoSuchPaddingException {
		SecretKey skey = new SecretKeySpec(keyBytes, "AES");
        // The transformation names only the algorithm, so mode and padding are the provider's
        // defaults; doFinal encrypts the whole input in one call.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skey);
        return cipher.doFinal(bytes);
    }

	public static String toHex(@NotNull byte[] bytes) {
		// The capacity is exact at two hex characters per input byte; an empty array gives an
		// empty string.
		StringBuilder result = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			appendHexByte(result, b);
		}
		return result.toString();
	}

	private static void appendHexByte(@NotNull StringBuilder result, byte b) {
		final String digits = "0123456789ABCDEF";
		// The high nibble comes first, and masking with 0xF removes the sign extension of negative
		// bytes: b = -1 (0xFF) gives (b >> 4) & 0xF = 15 and b & 0xF = 15, so "FF".
		result.append(digits.charAt((b >> 4) & 0xF)).append(digits.charAt((b) & 0xF));
	}
}
