package com.bellemex.internal.util;

import java.util.regex.Pattern;

/**
 * Prepares an ad's code for the web view. Plain markup and the SDK's markers pass through both
 * methods unchanged.
 */
public final class HtmlUtils {

    /**
     * An entity-escaped tag such as "&lt;div" or "&lt;/div", which shows that the markup itself
     * was escaped.
     */
    private static final Pattern ESCAPED_TAG = Pattern.compile("&lt;[a-zA-Z/!]");

    private HtmlUtils() {
    }

    /**
     * Wraps a fragment of markup into a full document without margins, so the ad starts at the
     * view's corner; code that is already a document ("<html") is returned as it is.
     */
    public static String formatHtml(String code) {
        // A null code gives an empty wrapped document.
        if (code == null) {
            code = "";
        }
        // The test ignores case and looks anywhere in the code, so "<HTML" or an "<html" inside a
        // script also skips the wrapping.
        if (code.toLowerCase().contains("<html")) {
            return code;
        }
        return "<html><head><meta charset=\"utf-8\"><style>html,body{margin:0;padding:0;}</style></head><body>" + code
                + "</body></html>";
    }

    /**
     * Turns entity-escaped markup back into markup. Only code holding an escaped tag is decoded,
     * so entities inside ordinary markup stay as written.
     */
    public static String decodeString(String html) {
        if (html == null || !ESCAPED_TAG.matcher(html).find()) {
            return html;
        }
        // "&amp;" is replaced last so each entity is decoded only once: "&amp;lt;" becomes "&lt;",
        // not "<".
        return html.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }
}
