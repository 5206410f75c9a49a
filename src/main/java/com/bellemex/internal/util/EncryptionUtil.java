/*
 * Computes uppercase hexadecimal digests of strings, SHA-1 over UTF-8 bytes and MD5 over the
 * platform default encoding, and turns DES-decrypted text into raw bytes. Each method is static
 * and independent of the others, and failures come back as null rather than as exceptions.
 */
package com.bellemex.internal.util;

import com.bellemex.internal.encryption.DesEncryption;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class EncryptionUtil {

    private EncryptionUtil() {
    }

    /**
     * Convert input to SHA-1 hashed string.
     *
     * @param inputToBeHashed String to be converted.
     * @return If conversion is successful a SHA-1 value will be returned. If a failure occurs null will be returned.
     */
    public static String convertToSha1(String inputToBeHashed) {
        // Stays null if SHA-1 is unavailable or the UTF-8 conversion fails, and that null is what
        // the caller receives.
        String hash = null;
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("SHA-1");
            try {
                byte[] bytes = inputToBeHashed.getBytes("UTF-8");
                digest.update(bytes, 0, bytes.length);
                bytes = digest.digest();

                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) {
                    // "%02X" pads each byte to two uppercase hex digits, so byte 0x0A becomes "0A"
                    // and byte -1 becomes "FF"; a 20-byte SHA-1 digest therefore always yields 40
                    // characters.
                    sb.append(String.format("%02X", b));
                }
                hash = sb.toString();
            } catch (UnsupportedEncodingException ignored) {
            }
        } catch (java.security.NoSuchAlgorithmException ignored) {
        }
        return hash;
    }

    public static String convertToMd5(String input) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ignored) {
        }
        if (input != null) {
            // getBytes() with no argument uses the platform default charset, not the UTF-8 that
            // convertToSha1 uses.
            byte[] inputBytes = input.getBytes();
            messageDigest.update(inputBytes, 0, inputBytes.length);
            byte[] md5Data = messageDigest.digest();
            StringBuilder mOutput = new StringBuilder();
            int singleDigit;
            for (int i = 0; i < md5Data.length; i++) {
                // Masking with 0xff maps the signed byte onto 0 to 255, so byte -1 becomes 255
                // ("ff") rather than a negative int.
                singleDigit = 0xff & md5Data[i];
                // Values 0 to 15 get a leading zero so that every byte contributes exactly two
                // digits; for example, 0x07 becomes "07" instead of "7".
                if (singleDigit <= 0xf) {
                    mOutput.append("0");
                }
                mOutput.append(Integer.toHexString(0xff & md5Data[i]));
            }
            if (mOutput.length() > 0) {
                // Uppercased so the output has the same letter case as convertToSha1.
                return mOutput.toString().toUpperCase();
            }
        }

        return null;
    }

    public static byte[] decryptDESString(final String inputToBeDecrypted, final String cryptoKey) {
        DesEncryption desEncyption = new DesEncryption(cryptoKey);
        String decrytedValue = desEncyption.decrypt(inputToBeDecrypted);
        // A blank decrypted string becomes null. Otherwise the text is read as hex digit pairs by
        // IOUtils.getBytesFromHexString, which also returns null for text of odd length.
        return StringUtils.isBlank(decrytedValue) ? null : IOUtils.getBytesFromHexString(decrytedValue);
    }

}
