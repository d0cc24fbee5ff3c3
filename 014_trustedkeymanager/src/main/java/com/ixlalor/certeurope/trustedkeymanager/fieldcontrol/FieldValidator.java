package com.ixlalor.certeurope.trustedkeymanager.fieldcontrol;

public interface FieldValidator {

    /**
     * Validate each character when entering text
     */
    boolean validateCharacter(String text);

    /**
     * Validate the entire field
     */
    boolean validate(String text);
}
