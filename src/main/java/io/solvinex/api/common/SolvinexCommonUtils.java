/*
 * Holds a static SHA-256 helper; the private constructor keeps the class from being instantiated.
 */
package io.solvinex.api.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class SolvinexCommonUtils {

    /**
     * SHA-256 of the value, in lower-case hex; a null value hashes as "".
     */
    public static String createSecureHash(String value) {
        try {
            byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
            // HexFormat writes two lower-case digits per byte, so SHA-256's 32 bytes always give
            // 64 characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so the checked exception is only rethrown
            // unchecked, and callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    private SolvinexCommonUtils() {
    }
}
