package com.ixlalor.certeurope.ra.api.common.util;

import com.google.common.base.Preconditions;
import com.ixlalor.jcore.rest.dto.BaseDTO;
import com.ixlalor.jcore.rest.serializer.subset.Subset;

import java.util.Collection;
import java.util.Objects;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * Helpers for Spring HTTP entities.
 * 
 */
public class HttpEntities {

    private HttpEntities() {
        throw new AssertionError();
    }

    /**
     * Build an HTTP entity including the provided entity with the provided media type.
     * DTOs and collections of DTOs are wrapped with the subset of the media type.
     */
    public static <T> HttpEntity<?> build(T entity, MediaType mediaType) {
        Preconditions.checkArgument(Objects.nonNull(entity));
        Preconditions.checkArgument(Objects.nonNull(mediaType));

        // Set the content type
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(mediaType);

        // DTOs are serialized with the subset given by the media type
        Object theEntity = entity;
        boolean isCollectionOfDTO = false;
        if (Collection.class.isAssignableFrom(entity.getClass())) {
            Collection<?> collection = (Collection<?>) entity;
            isCollectionOfDTO = !collection.isEmpty() && BaseDTO.class.isInstance(collection.iterator().next());
        }
        if (BaseDTO.class.isInstance(entity) || isCollectionOfDTO) {
            theEntity = new MediaTypeObjectWrapper(Subset.getFromMediaType(mediaType), entity);
        }

        return new HttpEntity<Object>(theEntity, headers);
    }

}
