/*
 * Lists the supported key algorithms and converts their display labels back into constants.
 */
package com.ixlalor.certeurope.framework.crypto.utils;

import com.google.common.base.Preconditions;

import java.util.stream.Stream;

public enum KeyAlgorithm {
    RSA2048("RSA-2048"), RSA4096("RSA-4096"), P256("ECDSA-256"), P384("ECDSA-384"), P512("ECDSA-512");

    private String value;

    private KeyAlgorithm(String v) {
        value = v;
    }

    public String getValue() {
        return value;
    }

    public static KeyAlgorithm fromString(String input) {
        Preconditions.checkArgument(input != null);
        // Matching ignores case and uses the label, not the constant name: "rsa-4096" gives
        // RSA4096, while "RSA4096" matches nothing and get() throws NoSuchElementException.
        return Stream.of(values()).filter(el -> el.getValue().equalsIgnoreCase(input)).findFirst().get();
    }

}
