/*
 * Checked exception holding just a message; callers must catch or declare it.
 */
package com.ixlalor.certeurope.framework.client.utils.exception;

public class InitializationException extends Exception {

    public InitializationException(String message) {
        super(message);
    }

}
