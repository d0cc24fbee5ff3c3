package com.ixlalor.certeurope.ra.client.user.model;

import com.ixlalor.jcore.rest.dto.BaseDTO;

/**
 * A document offered to a user: its name, its URI and the workflow (profile type) it belongs to.
 */
public class Document extends BaseDTO {

    private String name;
    private String uri;
    private String profileType;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(final String uri) {
        this.uri = uri;
    }

    public String getProfileType() {
        return profileType;
    }

    public void setProfileType(final String profileType) {
        this.profileType = profileType;
    }

}
