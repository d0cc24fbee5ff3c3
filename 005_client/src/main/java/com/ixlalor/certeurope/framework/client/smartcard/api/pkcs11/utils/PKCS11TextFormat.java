package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.utils;

/**
 * Conversions of PINs given in hexadecimal (e.g. the SO PIN) to the char arrays that a non-UTF-8 PKCS#11 session
 * sends one byte per char, and back.
 */
public class PKCS11TextFormat {

    /**
     * @param hex the hexadecimal form of the PIN bytes
     * @return one char per byte
     */
    public static char[] hexToChar(String hex) {
        char[] chars = new char[hex.length() / 2];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return chars;
    }

    /**
     * @param chars one char per byte
     * @return the hexadecimal form of the bytes
     */
    public static String charToHex(char[] chars) {
        StringBuilder hex = new StringBuilder();
        for (char c : chars) {
            hex.append(String.format("%02X", c & 0xFF));
        }
        return hex.toString();
    }
}
