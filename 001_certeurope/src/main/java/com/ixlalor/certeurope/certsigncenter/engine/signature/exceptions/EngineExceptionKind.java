/*
 * Enum of engine error categories, each holding a display label that toString returns instead of
 * the constant name, e.g. SIGNATURE_VISUALISATION prints as "Signature visualisation".
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions;

public enum EngineExceptionKind {

    PKCS11("Pkcs11"), SIGNATURE("Signature"), SIGNATURE_VISUALISATION("Signature visualisation"), UNKNOWN_SIGNATURE_TYPE("Unknown signature type");

    private String value;

    /**
     * Constructor
     *
     * @param value
     */
    private EngineExceptionKind(String value) {
        this.value = value;
    }

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Enum#toString()
     */
    @Override
    public String toString() {
        return value;
    }
}
