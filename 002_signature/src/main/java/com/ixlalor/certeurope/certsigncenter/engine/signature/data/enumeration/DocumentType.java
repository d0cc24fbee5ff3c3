/*
 * Enumerates the two document types, INLINE and REFERENCE.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration;

public enum DocumentType {
    INLINE,
    REFERENCE
}
