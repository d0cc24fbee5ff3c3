/*
 * Unchecked exception that carries a message and, through its second constructor, the underlying
 * cause; methods that throw it need not declare it.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions;

public class TimeStampException extends RuntimeException {

    private static final long serialVersionUID = 4107715472514383618L;

    public TimeStampException(String message) {
        super(message);
    }

    public TimeStampException(String message, Throwable cause) {
        super(message, cause);
    }
}
