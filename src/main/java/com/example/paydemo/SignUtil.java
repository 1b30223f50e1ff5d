/*
 * Builds the signing string and the lowercase MD5 digest used both to sign outgoing requests and
 * to verify signed params. Signer and verifier must pass the same field list and key for the
 * digests to agree.
 */
package com.example.paydemo;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

final class SignUtil {
    private SignUtil() {
    }

    /**
     * Fields are joined in signFields order, not map order. An absent field still appears as
     * "name=" with an empty value, and the key is always last. Example: fields {a,b} with a=1, b
     * absent and key k give "a=1&b=&key=k".
     */
    static String buildSignContent(Map<String, String> params, String[] signFields, String key) {
        StringBuilder builder = new StringBuilder();
        for (String field : signFields) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(field).append('=').append(value(params.get(field)));
        }
        builder.append("&key=").append(value(key));
        return builder.toString();
    }

    static boolean verify(Map<String, String> params, String[] signFields, String key, String charset) {
        String sign = params.get("sign");
        // A missing or empty sign fails at once without computing a digest.
        if (sign == null || sign.isEmpty()) {
            return false;
        }
        String expected = md5Lower(buildSignContent(params, signFields, key), charset);
        // The match ignores case, so an uppercase hex sign still equals the lowercase digest.
        return expected.equalsIgnoreCase(sign);
    }

    static String md5Lower(String input, String charset) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // An unknown charset name throws from Charset.forName, outside the
            // NoSuchAlgorithmException catch.
            byte[] bytes = digest.digest(input.getBytes(Charset.forName(charset)));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // b & 0xff maps the signed byte into 0..255. Single-digit hex gets a leading zero
                // so every byte yields two characters, e.g. 0x0a gives "0a", for 32 characters in
                // total.
                String hex = Integer.toHexString(b & 0xff);
                if (hex.length() == 1) {
                    builder.append('0');
                }
                builder.append(hex);
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 algorithm is unavailable", e);
        }
    }

    static String value(String value) {
        return value == null ? "" : value;
    }
}
