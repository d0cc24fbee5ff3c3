/*
 * Checks that a nine-digit SIREN string passes a Luhn control-key test and formats it with a
 * four-character prefix. The static siren method strips spaces, splits off an optional leading
 * prefix and hands the remaining nine characters to validateSiren, which throws
 * IllegalArgumentException on a bad format or checksum.
 */
package com.ixlalor.certeurope.framework.commons.utils;

import java.text.MessageFormat;
import java.util.List;

public class SirenValidator extends AbstractValidator {

    private static final String DEFAULT_SIREN_PREFIX = "0002";

    public void validateSiren(String siren) {
        validateHasText(siren);

        // The regex fixes length and digit-only content, so charAt below never goes out of range
        // and each character parses as a single digit.
        if (!siren.matches("^[0-9]{9}$")) {
            throw new IllegalArgumentException("The following string was not a valid siren code : " + siren);
        }

        // On applique l'algorithme de Luhn
        int sumOfDigits = 0;

        for (int i = 0; i < 9; i++) {
            int valInSiren = Integer.valueOf(String.valueOf(siren.charAt(i)));

            // Odd indices (1, 3, 5, 7) are doubled, even ones kept: index 0 gets multiplier 1,
            // index 1 gets multiplier 2.
            boolean isOdd = i % 2 == 1;

            int multiplier = isOdd ? 2 : 1;

            int numberMultiplied = valInSiren * multiplier;

            List<Integer> digits = extractDigits(numberMultiplied);
            for (int digit : digits) {
                sumOfDigits += digit;
            }
        }

        // The number is accepted only when the sum is a multiple of ten.
        if (sumOfDigits % 10 != 0) {
            throw new IllegalArgumentException("The following string was not a valid siren code (didn't respect the control key) : "
                    + siren);
        }
    }

    public static String siren(String input) {
        final SirenValidator SIREN_VALIDATOR = new SirenValidator();
        // A null input throws NullPointerException here.
        String sirenToReturn = input.replace(" ", "");

        String prefix = DEFAULT_SIREN_PREFIX;
        // Only a 13-character string is read as prefix plus SIREN: "0002123456789" splits into
        // "0002" and "123456789"; any other length keeps the default prefix and validates the
        // whole string.
        if (sirenToReturn.length() == 9 + DEFAULT_SIREN_PREFIX.length()) {
            prefix = sirenToReturn.substring(0, DEFAULT_SIREN_PREFIX.length());
            sirenToReturn = sirenToReturn.substring(DEFAULT_SIREN_PREFIX.length());
        }
        SIREN_VALIDATOR.validateSiren(sirenToReturn);

        return MessageFormat.format("{0} {1}", prefix, sirenToReturn);
    }
}
