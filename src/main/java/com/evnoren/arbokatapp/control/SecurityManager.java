/*
 * Builds a lowercase hexadecimal MD5 digest of the user string joined directly to the date string;
 * any failure is logged and yields an empty string.
 */
package com.evnoren.arbokatapp.control;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class SecurityManager {

    public static String getMD5HashCode(String user, String date) {
        String hash_text = user + date;

        try {
            return bytesToHex(MessageDigest.getInstance("MD5").digest(hash_text.getBytes(StandardCharsets.ISO_8859_1)));
        } catch (Exception e) {
            ExceptionController.logException(e);
            return "";
        }
    }

    private static String bytesToHex(byte[] bytes) {
        char[] hexArray = "0123456789abcdef".toCharArray();

        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking turns a negative byte such as -1 into 255, giving "ff", so the 16 digest
            // bytes become 32 characters.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
