/*
 * Helpers for appending encoded query parameters to a URL string and for testing strings for
 * blankness.
 */
package com.selnemex;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
  * Util methods for building URLs
 * 
 */
public final class UrlUtils {

    private static final String tag = UrlUtils.class.getSimpleName();

    static String appendParams(String requestUrl, Map<String, String> params) {
        boolean queryDelimiterFound = false;
        boolean isValueEncoded = true;

        // Check for query delimiter
        URL url;
        try {
            url = new URL(requestUrl);
            String query = url.getQuery();
            // If the URL already has a non-blank query, the new parameters join with "&"; a
            // malformed URL counts as having none.
            queryDelimiterFound = (isBlank(query)) ? false : true;
        } catch (MalformedURLException ignored) {
            // a malformed URL is treated as having no query string
        }

        StringBuilder buff = new StringBuilder();
        for (String key : params.keySet()) {
            String value = params.get(key);
            // Non-blank values are UTF-8 form-encoded ("x y" becomes "x+y"); blank values are
            // appended as is, a null printing as "null". Keys are never encoded.
            if (!isBlank(value)) {
                try {
                    if (isValueEncoded) {
                        value = URLEncoder.encode(value, "UTF-8");
                    }
                } catch (UnsupportedEncodingException ignored) {
                }
            }
            // Each pair starts with "&", and order follows the map's key iteration.
            buff.append("&" + key + "=" + value);
        }
        // For example, "base" with {a:"x y"} gives "base?a=x+y", and "base?z=1" gives
        // "base?z=1&a=x+y"; an empty map with no query appends just "?".
        if (!queryDelimiterFound)
            buff.replace(0, 1, "?");

        requestUrl = requestUrl + buff.toString();
        return requestUrl;
    }

    @SuppressWarnings("JavaDoc")
    static boolean isBlank(String string) {
        // Null, empty and whitespace-only strings all count as blank.
        return (string == null) || (string.trim().length() == 0);
    }
}
