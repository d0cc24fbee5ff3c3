/*
 * Stand-in for com.ixlalor.jcore.rest.serializer.subset.Subset of the maker's core library (jcore-rest), which can't
 * be had. The subset of a resource that a vendor media type names: application/vnd.<vendor>.api.<subset>+json.
 */
package com.ixlalor.jcore.rest.serializer.subset;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.http.MediaType;

/**
 * Subsets of the properties of a resource.
 */
public enum Subset {
    /** The resource without its embedded resources. */
    BASIC,
    /** The whole resource. */
    FULL;

    private static final Pattern SUBSET_SUBTYPE = Pattern.compile("vnd\\.[^.]+\\.api\\.([a-z]+)\\+json",
            Pattern.CASE_INSENSITIVE);

    /**
     * Subset named by a vendor media type.
     *
     * @param mediaType the media type
     * @return the subset, or null when the media type names none
     */
    public static Subset getFromMediaType(final MediaType mediaType) {
        final Matcher matcher = SUBSET_SUBTYPE.matcher(mediaType.getSubtype());
        if (matcher.matches()) {
            for (final Subset subset : values()) {
                if (subset.name().equalsIgnoreCase(matcher.group(1))) {
                    return subset;
                }
            }
        }
        return null;
    }
}
