/*
 * Unchecked exception with no message or cause; EuropaDssHelper throws it for unhandled signature
 * types.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions;

public class UnknownSignatureTypeException extends RuntimeException {

    private static final long serialVersionUID = -4204719561959330660L;

}
