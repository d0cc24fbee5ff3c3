/*
 * Represents a document that carries only a digest and a name, for use wherever DSS expects a
 * CommonDocument; reading its content yields an empty temporary file created in the constructor,
 * and a shared Cleaner deletes that file once the instance becomes unreachable.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.helpers;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.model.CommonDocument;
import eu.europa.esig.dss.model.DSSException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Cleaner;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;

/**
 * Document known only by its digest value; its content stream is backed by an empty temporary file.
 */
public class ReferencedDocument extends CommonDocument {
    /** deletes the temporary file of each document once the document is no longer used */
    private static final Cleaner CLEANER = Cleaner.create();

    private byte[] digestValue;
    private String name;
    private File signatureDocument;

    public ReferencedDocument(byte[] digestValue, String name) {
        this.digestValue = digestValue;
        this.name = name;
        try {
            this.signatureDocument = File.createTempFile("signatureDocument-", ".signed");
            // The cleanup action references only the file, not this object, so the Cleaner does
            // not keep the document reachable and the delete can run.
            CLEANER.register(this, this.signatureDocument::delete);
        } catch (IOException e) {
            // If the temporary file cannot be created, construction still succeeds, leaving no
            // backing file.
            this.signatureDocument = null;
        }
    }

    @Override
    public InputStream openStream() throws DSSException {
        try {
            // Each call opens a new stream that the caller must close.
            return FileUtils.openInputStream(this.signatureDocument);
        } catch (IOException e) {
            throw new DSSException("cannot open signatureDocument file : " + e.getMessage());
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    public void save(String filePath) {

    }

    public String getDigest(DigestAlgorithm digestAlgorithm) {
        // Returns the stored digest bytes as Base64; for example, bytes 0x01 0x02 0x03 give
        // "AQID".
        return Base64.encodeBase64String(this.digestValue);
    }

    public byte[] getDigest() {
        return this.digestValue;
    }
}
