/*
 * Base class for REST clients that fixes a base URL and a RestTemplate at construction and
 * resolves paths against that URL. The collection URI is derived once in the constructor, so
 * baseUrl must be assigned before buildFullUri is called.
 */
package com.ixlalor.certeurope.ra.client.common.impl;

import com.google.common.base.Preconditions;

import java.net.URI;

import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Abstract REST template. Builds URIs from a base URL and requires a {@code RestTemplate} to process REST requests.
 *
 */
public abstract class TemplateBase {

    protected final String baseUrl;

    protected final URI collectionUri;

    protected final RestTemplate restTemplate;

    protected TemplateBase(final String baseUrl, final String collectionPath, final RestTemplate restTemplate) {
        Preconditions.checkArgument(baseUrl != null);
        Preconditions.checkArgument(collectionPath != null);
        Preconditions.checkArgument(restTemplate != null);

        this.baseUrl = baseUrl;
        this.collectionUri = buildFullUri(collectionPath);
        this.restTemplate = restTemplate;
    }

    protected URI buildFullUri(final String path) {
        return UriComponentsBuilder.fromHttpUrl(baseUrl).replacePath(path).build().toUri();
    }
}
