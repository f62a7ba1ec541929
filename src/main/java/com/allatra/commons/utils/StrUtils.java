/*
 * String helpers for word capitalisation, removing one character, hex encoding, trimming a chosen
 * character and repeating a placeholder. They also build an MD5 key for URLs that ignores the
 * Timestamp and Auth query parameters.
 */
package com.allatra.commons.utils;

import android.text.TextUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings ("WeakerAccess")
public class StrUtils {

    public static final String TIMESTAMP = "Timestamp";
    public static final String AUTH = "Auth";

    public static String capitalizeEveryWord(String str) {
        str = str.toLowerCase();
        StringBuilder capitalizeString = new StringBuilder();
        // Splitting on single spaces keeps empty pieces from runs of spaces. The final trim
        // removes only the space added after the last word, so "hELLO wORLD" becomes "Hello
        // World".
        String[] sentences = str.split(" ");
        for (String s : sentences) {
            capitalizeString.append(StringUtils.capitalize(s)).append(" ");
        }
        return capitalizeString.toString().trim();
    }

    public static String removeLast(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        return str.substring(0, str.length() - 1);
    }

    // index counts from 1, so removeAt("abc", 1) gives "bc". Zero, negative values and values past
    // the length return the string unchanged.
    public static String removeAt(String str, int index) {
        if (TextUtils.isEmpty(str)) {
            return "";
        } else if (index > 0 && index <= str.length()) {
            str = str.substring(0, index - 1) + str.substring(index);
        }
        return str;
    }

    public static String getHash(String url) {
        // Only the first occurrence of each parameter is removed, so "u?x=1&Timestamp=42" and
        // "u?x=1&Timestamp=99" hash alike.
        url = url.replaceFirst("[&?]Timestamp=\\d+", "");
        url = url.replaceFirst("[&?]Auth=\\w+", "");

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(url.getBytes(StandardCharsets.UTF_8));
            byte[] digest = md.digest();
            // Signum 1 keeps the digest positive, and %032x restores leading zeros, giving 32
            // lowercase hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static String encodeHex(byte[] data) {
        final char[] DIGITS_LOWER = {
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

        int l = data.length;
        char[] out = new char[l << 1];
        int i = 0;

        for (int outIndex = 0; i < l; ++i) {
            // Masking before the shift discards sign extension: byte -85 (0xAB) gives indices 10
            // and 11, so the output is "ab".
            out[outIndex++] = DIGITS_LOWER[(240 & data[i]) >>> 4];
            out[outIndex++] = DIGITS_LOWER[15 & data[i]];
        }

        return String.valueOf(out);
    }

    /**
     * Trims leading and trailing occurrences of the given character.
     * O(n)
     */
    public static String trimChar(String s, char toTrim) {
        int i = 0;
        int len = s.length();

        // Trim leading characters
        while (i < len && s.charAt(i) == toTrim) {
            i++;
        }

        // Trim trailing characters
        while (i < len && s.charAt(len - 1) == toTrim) {
            len--;
        }

        // The same instance is returned when nothing was trimmed. "--a-b--" trimmed of '-' gives
        // "a-b".
        if (i > 0 || len < s.length()) {
            s = s.substring(i, len);
        }

        return s;
    }

    public static String createPlaceholder(int paramsSize, String placeHolder) {
        StringBuilder stringBuilder = new StringBuilder();
        // A size of zero or less gives an empty string, and createPlaceholder(3, "?") gives "???".
        for (int i = 0; i < paramsSize; i++) {
            stringBuilder.append(placeHolder);
        }
        return stringBuilder.toString();
    }
}
