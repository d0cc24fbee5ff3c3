/*
 * Allows only letters, digits, @, underscore, dot and hyphen while typing, and accepts name@domain
 * ending in a 2–4 letter suffix, ignoring case.
 */
package com.ixlalor.certeurope.trustedkeymanager.fieldcontrol;

public class EmailTextField extends CustomTextField {

    @Override
    public boolean validateCharacter(String text) {
        return text.matches("[a-zA-Z0-9@_.\\-]*");
    }

    @Override
    public boolean validate(String text) {
        return text.matches("(?i)[_a-z0-9-]+(\\.[_a-z0-9-]+)*@{1}[a-z0-9-]+(\\.[a-z0-9-]+)*(\\.[a-z]{2,4})");
    }
}
