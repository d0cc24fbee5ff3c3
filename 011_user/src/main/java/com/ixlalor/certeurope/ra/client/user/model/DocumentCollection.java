package com.ixlalor.certeurope.ra.client.user.model;

import com.ixlalor.jcore.rest.dto.CollectionDTO;

import java.util.Collection;

/**
 * Represents a list of documents.
 */
public class DocumentCollection extends CollectionDTO<Document> {
    /**
     * Creates an empty collection of documents.
     *
     */
    public DocumentCollection() {
        super();
    }

    /**
     * Creates a collection of documents from an existing collection.
     *
     * @param documents
     *            the collection of documents
     */
    public DocumentCollection(final Collection<Document> documents) {
        super(documents);
    }
}
