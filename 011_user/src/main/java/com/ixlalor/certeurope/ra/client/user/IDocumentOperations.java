package com.ixlalor.certeurope.ra.client.user;

import com.ixlalor.certeurope.ra.client.user.model.DocumentCollection;

/**
 * A HATEOAS style document API.
 *
 */
public interface IDocumentOperations {

    /**
     * Get list of documents.
     *
     * @return list of documents.
     * @see DocumentRef
     */
    DocumentCollection getDocuments();

    /**
     * Retrieve an binary instance of a document.
     *
     * @param uri the document URI
     * @return byte[] representation (unstructured) of the document.
     */
    byte[] getDocument(String uri);

    /**
     * Send a signed document.
     *
     * @param workflowType THe workflow type.
     * @param signedDocument the actual signed document.
     */
    void sendSignedDocument(String workflowType, byte[] signedDocument);

}
