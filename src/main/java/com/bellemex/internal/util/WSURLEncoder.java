/*
 * Replaces each of the characters ( ) * ! ' in a string with its percent-encoded form, so "a(b)"
 * becomes "a%28b%29".
 */
package com.bellemex.internal.util;

import java.util.HashMap;
import java.util.Map;

public class WSURLEncoder {

    /**
     * No replacement value contains any key character, so the order of replacement does not change
     * the result.
     */
    private static Map<String, String> characterEncodingMap = new HashMap<String, String>();

    static {

        characterEncodingMap.put("(", "%28");

        characterEncodingMap.put(")", "%29");

        characterEncodingMap.put("*", "%2A");

        characterEncodingMap.put("!", "%21");

        characterEncodingMap.put("'", "%27");

    }

    public static String encodeRFC3986ExtraCharacters(String url) {
        for (String key : characterEncodingMap.keySet()) {
            // url must be non-null, since replace is called on it.
            url = url.replace(key, characterEncodingMap.get(key));
        }
        return url;
    }

}
