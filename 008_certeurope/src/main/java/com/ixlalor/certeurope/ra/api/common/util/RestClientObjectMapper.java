/*
 * Extends the shared Jackson mapper so that its writer unwraps MediaTypeObjectWrapper values and
 * serializes the inner object through a property filter built from the wrapper's subset. Other
 * values, and wrappers whose subset is null, go through the default writer.
 */
package com.ixlalor.certeurope.ra.api.common.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.ixlalor.jcore.rest.serializer.converter.ShareObjectMapper;
import com.ixlalor.jcore.rest.serializer.subset.Subset;
import com.ixlalor.jcore.rest.serializer.subset.SubsetBeanPropertyFilter;

import java.io.IOException;

/**
 * Give the ability to the jcore version of the RestClient to split a type
 * using subset for request & !response unmarshalling.
 */
public class RestClientObjectMapper extends ShareObjectMapper {

	private static final long serialVersionUID = 5935854763024306439L;

	/**
	 * Each call returns a new writer on the mapper's current serialization config, so writes pass
	 * through the override below.
	 */
	public ObjectWriter writer() {
		return new RaCommonObjectWriter(this, getSerializationConfig());
	}

	public class RaCommonObjectWriter extends ObjectWriter {
		protected RaCommonObjectWriter(ObjectMapper mapper, SerializationConfig config) {
			super(mapper, config);
		}

		@Override
		public void writeValue(JsonGenerator jgen, Object value) throws IOException {
			Subset subset = null;
			Object object = value;
			if (value instanceof MediaTypeObjectWrapper) {
				subset = ((MediaTypeObjectWrapper) value).getSubset();
				object = ((MediaTypeObjectWrapper) value).getValue();
			}
			// A wrapper with a null subset is still unwrapped, then written unfiltered.
			if (subset != null) {
				writer(subset).writeValue(jgen, object);
			} else {
				super.writeValue(jgen, object);
			}
		}

		public ObjectWriter writer(Subset subset) {
			final SimpleFilterProvider filterProvider = new SimpleFilterProvider();
			// Beans naming a filter id not registered here are written without failing.
			filterProvider.setFailOnUnknownId(false);
			filterProvider.addFilter("subsetFilter", new SubsetBeanPropertyFilter(subset));
			// Derives a writer from this one with the filter added, leaving this writer's config
			// unchanged.
			return _new(this, _config.withFilters(filterProvider));
		}

	}

}
