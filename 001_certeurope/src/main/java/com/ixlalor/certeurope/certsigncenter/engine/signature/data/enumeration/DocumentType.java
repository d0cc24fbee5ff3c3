package com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration;

/**
 * Enumeration representing the different type of document. It can either be a document in clear, a reference or a
 * digest value.
 */
public enum DocumentType {
    /**
     * Contains a document in clear.
     */
    INLINE,

    /**
     * Contains a reference object.
     */
    REFERENCE,

    /**
     * Contains a digest value.
     */
    DIGEST;
}
