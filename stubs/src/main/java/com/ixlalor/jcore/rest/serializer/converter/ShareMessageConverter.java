/*
 * Stand-in for com.ixlalor.jcore.rest.serializer.converter.ShareMessageConverter of the maker's core library
 * (jcore-rest), which can't be had. The Jackson HTTP message converter of the REST clients: it reads and writes
 * application/json and the vendor media types application/*+json (e.g. application/vnd.ixlalor.api.full+json), with
 * the object mapper given by setObjectMapper, and keeps a Content-Type that the request sets as it is.
 */
package com.ixlalor.jcore.rest.serializer.converter;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

/**
 * Jackson HTTP message converter of the REST resources.
 */
public class ShareMessageConverter extends MappingJackson2HttpMessageConverter {

    public ShareMessageConverter() {
        super(new ShareObjectMapper());
    }
}
