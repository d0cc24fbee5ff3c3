package com.ixlalor.certeurope.framework.commons.upload;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.DecoderException;

/**
 * Decoding helpers for HTTP header values.
 */
public final class HeaderTools {
    private HeaderTools() {
    }

    /**
     * Decode a string encoded as a ext-value
     *
     * @param input The string to be decoded
     * @return The string decoded
     * @throws DecoderException
     * @throws UnsupportedEncodingException
     */
    public static String decodeRFC5987(String input) throws DecoderException, UnsupportedEncodingException {
        String[] parts = input.split("'", 3);
        if (parts.length != 3) {
            throw new DecoderException("Invalid RFC5987 encoding: not enough '");
        }

        String encoding = parts[0];
        String urlEncodedString = parts[2];

        return URLDecoder.decode(urlEncodedString, encoding);
    }

    /**
     * Decode an header content.
     *
     * @param input the content of an header
     * @return a map mapping the keys of the header to their respective values, from each part of the header
     * @throws UnsupportedEncodingException
     * @throws DecoderException
     */
    public static Map<String, String> decodeHeader(String input) throws UnsupportedEncodingException, DecoderException {
        String[] headerParts = input.split(";");
        if (headerParts.length == 0) {
            return Collections.emptyMap();
        }

        Map<String, String> result = new HashMap<String, String>(headerParts.length);
        for (String headerPart : headerParts) {
            parsePart(headerPart, result);
        }

        return result;
    }


    private static void parsePart(String input, Map<String, String> decodedValues) throws UnsupportedEncodingException, DecoderException {
        if (input == null) {
            return;
        }

        String trimmed = input.trim();
        if ("".equals(trimmed)) {
            return;
        }

        String[] parts = trimmed.split("=", 2);
        String key = parts[0];
        if (parts.length != 2) {
            decodedValues.put(key, null);
            return;
        }

        String value = parts[1];
        if (key.endsWith("*")) {
            value = decodeRFC5987(value);
            key = key.substring(0, key.length() - 1);
        } else {
            value = URLDecoder.decode(value, "UTF-8");
        }

        decodedValues.put(key, value);
    }
}
