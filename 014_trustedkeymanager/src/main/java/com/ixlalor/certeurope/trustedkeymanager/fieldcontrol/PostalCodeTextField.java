/*
 * Allows only digits while typing, and accepts exactly five digits, e.g. "12345".
 */
package com.ixlalor.certeurope.trustedkeymanager.fieldcontrol;

public class PostalCodeTextField extends CustomTextField {

    @Override
    public boolean validateCharacter(String text) {
        return (text.matches("\\d*"));
    }

    @Override
    public boolean validate(String text) {
        return text.matches("\\d{5}");
    }
}
