/*
 * Stand-in for com.ixlalor.jcore.rest.dto.CollectionDTO of the maker's core library (jcore-rest), which can't be had.
 * A collection resource: its items are in the "collection" property.
 */
package com.ixlalor.jcore.rest.dto;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A collection of resources.
 *
 * @param <T> the type of the items
 */
public class CollectionDTO<T> extends BaseDTO {

    private Collection<T> collection;

    public CollectionDTO() {
        this(new ArrayList<>());
    }

    public CollectionDTO(final Collection<T> collection) {
        this.collection = collection;
    }

    public Collection<T> getCollection() {
        return collection;
    }
}
