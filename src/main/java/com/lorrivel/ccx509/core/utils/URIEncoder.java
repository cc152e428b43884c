/*
 * Percent-encodes a URI as UTF-8 only when it holds non-ASCII letters, and decodes such a URI
 * back, using the JDK URL form codec.
 */
package com.lorrivel.ccx509.core.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Простейший класс для кодирования и декодирования URI
 */
public class URIEncoder {
    /**
     * Only alphabetic characters above code 128 count; digits, punctuation and ASCII letters never
     * make a string need escaping.
     */
    public static boolean isUriNeedsEscaping(String uri) {
        for (int index = 0; index < uri.length(); index++) {
            char c = uri.charAt(index);
            if (Character.isAlphabetic(c)) {
                if (c > 128) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public static String escapeUri(String plainUri) {
        if (null == plainUri)
            return null;
        
        // A string such as "a b/c" has no such letters and is returned unchanged, spaces and
        // slashes included.
        if (!isUriNeedsEscaping(plainUri)) {
            return plainUri;    
        }
        String escapedUri = plainUri;
        try {
            escapedUri = URLEncoder.encode(escapedUri, StandardCharsets.UTF_8.name());
            // URLEncoder writes a space as '+', so "é x" becomes "%C3%A9%20x"; a literal '+' was
            // already encoded as %2B and is left as it is.
            escapedUri = escapedUri.replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Не нужно разбирать такие исключения
        }
        return escapedUri;
    }
    
    public static String unescapeUri(String escapedUri) {
        if (null == escapedUri)
            return null;
        String plainUri = escapedUri;
        try {
            // Decoding also turns any '+' in the input into a space.
            plainUri = URLDecoder.decode(plainUri, StandardCharsets.UTF_8.name());    
        } catch (UnsupportedEncodingException e) {
            // Не нужно разбирать такие исключения
        }
        return plainUri;
    }
}
