/*
 * Stand-in for com.ixlalor.jcore.rest.dto.BaseDTO of the maker's core library (jcore-rest), which can't be had.
 * Base of the REST resources: they are written through the "subsetFilter" property filter, which the client's
 * object mapper sets to the subset of the request's media type (see SubsetBeanPropertyFilter).
 */
package com.ixlalor.jcore.rest.dto;

import com.fasterxml.jackson.annotation.JsonFilter;

/**
 * Base of the REST data transfer objects.
 */
@JsonFilter("subsetFilter")
public abstract class BaseDTO {
}
