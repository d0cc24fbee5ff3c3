/*
 * Wraps the document endpoints of the user REST API: it lists the document collection, downloads
 * one document as raw bytes, and uploads a signed document under a workflow-specific sub-path of
 * the collection. All three calls go through the RestTemplate and collection URI set up by the
 * base class constructor.
 */
package com.ixlalor.certeurope.ra.client.user.impl;

import static com.google.common.base.Preconditions.checkArgument;

import com.ixlalor.certeurope.ra.api.common.impl.TemplateBase;
import com.ixlalor.certeurope.ra.client.user.IDocumentOperations;
import com.ixlalor.certeurope.ra.client.user.model.DocumentCollection;

import java.util.Collections;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * An HATEOAS style document API.
 *
 */
public class DocumentTemplate extends TemplateBase implements IDocumentOperations {

    /**
     * Constructor for helpers.
     *
     * @param restTemplate the templating object to use to access the REST APIs.
     */
    public DocumentTemplate(final String baseUrl, final String collectionPath, final RestTemplate restTemplate) {
        super(baseUrl, collectionPath, restTemplate);
        // The byte-array converter lets exchange read and write byte[] bodies for getDocument and
        // sendSignedDocument. It is appended to the RestTemplate passed in, so every other user of
        // that same instance sees it too.
        restTemplate.getMessageConverters().add(new ByteArrayHttpMessageConverter());
    }

    @Override
    public DocumentCollection getDocuments() {
        return restTemplate.getForObject(collectionUri, DocumentCollection.class);
    }

    @Override
    public byte[] getDocument(final String uri) {
        // A null uri fails fast with IllegalArgumentException before any request is built.
        checkArgument(uri != null);
        final HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_OCTET_STREAM));
        HttpEntity<String> entity = new HttpEntity<>(headers);
        ResponseEntity<byte[]> response = restTemplate.exchange(this.buildFullUri(uri), HttpMethod.GET, entity,
                byte[].class);
        return response.getBody();
    }

    @Override
    public void sendSignedDocument(final String workflowType, final byte[] signedDocument) {
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        final HttpEntity<byte[]> entity = new HttpEntity<>(signedDocument, headers);
        // The workflow type becomes a lower-cased path segment, so "SIGN" posts to the collection
        // URI followed by "/sign". A null workflowType throws NullPointerException here, and the
        // response body is discarded.
        this.restTemplate.exchange(collectionUri + "/" + workflowType.toLowerCase(), HttpMethod.POST, entity,
                Void.class);
    }

}
