package com.ixlalor.certeurope.framework.commons.utils;

import org.springframework.beans.factory.BeanCreationException;

public class SpringBeanCreations {
    private SpringBeanCreations() {
        // Throwing blocks instantiation even through reflection.
        throw new AssertionError();
    }

    /**
     * Validation d'une valeur obligatoire. Lève une {@link BeanCreationException} si la validation échoue.
     * 
     * @param string
     * @param messageOnError
     */
    public static void requiredString(final String string, final String messageOnError) {
        // Null is checked before trim to avoid a NullPointerException; whitespace-only values also
        // fail.
        if (string == null || com.google.common.base.Strings.isNullOrEmpty(string.trim())) {
            throw new BeanCreationException(messageOnError);
        }
    }
}
