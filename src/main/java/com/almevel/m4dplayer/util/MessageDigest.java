/*
 * MD5 helpers that return hex strings. The class shares its simple name with the JDK digest type,
 * so that type is always written fully qualified.
 */
package com.almevel.m4dplayer.util;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;

public class MessageDigest {

	/**
	 * Hashes only the first len bytes of buff; BigInteger with signum 1 reads the digest as
	 * unsigned, and toString(16) adds no zero padding, unlike encode.
	 */
	public static String MD5Hash(byte[] buff, int len) throws NoSuchAlgorithmException  {
        java.security.MessageDigest algorithm = java.security.MessageDigest.getInstance("MD5");
        algorithm.update(buff, 0, len);
        byte messageDigest[] = algorithm.digest();
        BigInteger bi = new BigInteger(1, messageDigest);
        return bi.toString(16);
	}

    public static String encode(String input) {
        // getBytes() uses the platform default charset, so the hash depends on it for non-ASCII
        // input.
        byte[] uniqueKey = input.getBytes();
        byte[] hash = null;

        try {
            hash = java.security.MessageDigest.getInstance("MD5").digest(
                    uniqueKey);
        } catch (NoSuchAlgorithmException e) {
            throw new Error("No MD5 support in this VM.");
        }

        StringBuilder hashString = new StringBuilder();

        for (int i = 0; i < hash.length; i++) {
            // A negative byte gives eight digits, e.g. -1 gives "ffffffff", and the last two,
            // "ff", are kept; 0x0a gives "a", which is padded to "0a".
            String hex = Integer.toHexString(hash[i]);
            if (hex.length() == 1) {
                hashString.append('0');
                hashString.append(hex.charAt(hex.length() - 1));
            } else {
                hashString.append(hex.substring(hex.length() - 2));
            }
        }

        return hashString.toString();
    }
}
