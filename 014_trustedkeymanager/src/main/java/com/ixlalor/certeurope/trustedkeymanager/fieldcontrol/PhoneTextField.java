/*
 * Allows only digits while typing, and accepts exactly ten digits starting with 06 or 07.
 */
package com.ixlalor.certeurope.trustedkeymanager.fieldcontrol;

public class PhoneTextField extends CustomTextField {

    @Override
    public boolean validateCharacter(String text) {
        return (text.matches("\\d*"));
    }

    @Override
    public boolean validate(String text) {
        return text.matches("^0[67]{1}\\d{8}");
    }
}
