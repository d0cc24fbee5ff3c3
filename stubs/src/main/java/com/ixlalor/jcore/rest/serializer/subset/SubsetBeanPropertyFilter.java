/*
 * Stand-in for com.ixlalor.jcore.rest.serializer.subset.SubsetBeanPropertyFilter of the maker's core library
 * (jcore-rest), which can't be had. The "subsetFilter" property filter: FULL writes every property of a resource,
 * BASIC leaves out its embedded resources (the properties named "$...", e.g. "$vendorProfile").
 */
package com.ixlalor.jcore.rest.serializer.subset;

import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.PropertyWriter;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;

/**
 * Property filter writing the properties of a resource that belong to a subset.
 */
public class SubsetBeanPropertyFilter extends SimpleBeanPropertyFilter {

    private static final String EMBEDDED_PREFIX = "$";

    private final Subset subset;

    public SubsetBeanPropertyFilter(final Subset subset) {
        this.subset = subset;
    }

    @Override
    protected boolean include(final BeanPropertyWriter writer) {
        return include((PropertyWriter) writer);
    }

    @Override
    protected boolean include(final PropertyWriter writer) {
        return Subset.FULL.equals(subset) || !writer.getName().startsWith(EMBEDDED_PREFIX);
    }
}
