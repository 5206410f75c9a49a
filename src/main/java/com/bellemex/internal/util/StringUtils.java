package com.bellemex.internal.util;

/**
 * Small string checks used across the SDK.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return true for null, "" and strings of whitespace only.
     */
    public static boolean isBlank(String value) {
        // trim() drops every character up to the space, so tabs and newlines also count as blank.
        return value == null || value.trim().length() == 0;
    }

    /**
     * @return true if Integer.parseInt accepts the value as it is (a sign is allowed, spaces are
     *         not).
     */
    public static boolean isInteger(String value) {
        if (value == null) {
            return false;
        }
        try {
            // Values outside the int range, such as "2147483648", give false.
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The name a URL's media file is cached under; the same as IOUtils.getHashedUrl.
     */
    public static String getHashedUrl(String url) {
        return IOUtils.getHashedUrl(url);
    }
}
