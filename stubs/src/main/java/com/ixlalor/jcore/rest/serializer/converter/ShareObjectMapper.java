/*
 * Stand-in for com.ixlalor.jcore.rest.serializer.converter.ShareObjectMapper of the maker's core library (jcore-rest),
 * which can't be had. The Jackson mapper shared by the REST clients: it skips the properties a resource has and the
 * client does not know (the API root carries the links of every client), and writes a resource whole while no subset
 * filter is set.
 */
package com.ixlalor.jcore.rest.serializer.converter;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

/**
 * Jackson object mapper of the REST resources.
 */
public class ShareObjectMapper extends ObjectMapper {

    private static final long serialVersionUID = -3467011290137052634L;

    public ShareObjectMapper() {
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        setFilterProvider(new SimpleFilterProvider().setFailOnUnknownId(false));
    }
}
