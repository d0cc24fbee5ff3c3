/*
 * Three ways a signature can be packaged: enveloped, enveloping or detached.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration;

public enum SignaturePackagingType {
    ENVELOPED,
    ENVELOPING,
    DETACHED
}
