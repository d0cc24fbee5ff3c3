/*
 * DSS document that stands for content known only by its digest and name. It backs its stream with
 * a temporary file, and a Cleaner deletes that file once the document becomes unreachable.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.helpers;

import eu.europa.esig.dss.CommonDocument;
import eu.europa.esig.dss.DSSException;
import eu.europa.esig.dss.DigestAlgorithm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Cleaner;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;

public class ReferencedDocument extends CommonDocument {
    /** deletes the temporary file of each document once the document is no longer used */
    private static final Cleaner CLEANER = Cleaner.create();

    /**
     * Raw digest bytes as supplied, returned unchanged by getDigest() and Base64-encoded by
     * getDigest(DigestAlgorithm).
     */
    private byte[] digestValue;
    private String name;
    private File signatureDocument;

    public ReferencedDocument(byte[] digestValue, String name) {
        this.digestValue = digestValue;
        this.name = name;
        try {
            // Each instance gets its own temporary file with a unique name, so concurrent
            // documents never share a file.
            this.signatureDocument = File.createTempFile("signatureDocument-", ".signed");
            // The bound method reference captures the File and not this object, so the cleanup
            // action does not keep the document reachable and can actually run.
            CLEANER.register(this, this.signatureDocument::delete);
        } catch (IOException e) {
            // If the temporary file cannot be created, construction still succeeds and the
            // document has no backing file.
            this.signatureDocument = null;
        }
    }

    /*
     * (non-Javadoc)
     * @see eu.europa.esig.dss.CommonDocument#openStream()
     */
    @Override
    public InputStream openStream() throws DSSException {
        try {
            // Each call opens a new stream on the temporary file, and the caller must close it.
            return FileUtils.openInputStream(signatureDocument);
        } catch (IOException e) {
            throw new DSSException("cannot open signatureDocument file : " + e.getMessage());
        }
    }

    /*
     * (non-Javadoc)
     * @see eu.europa.esig.dss.CommonDocument#getName()
     */
    @Override
    public String getName() {
        return this.name;
    }

    public String getAbsolutePath() {
        return null;
    }

    public void save(final String filePath) {
    }

    /** Returns the referenced digest value, Base64 encoded, whatever the algorithm */
    public String getDigest(DigestAlgorithm digestAlgorithm) {
        return Base64.encodeBase64String(digestValue);
    }

    public byte[] getDigest() {
        return this.digestValue;
    }

}
