package com.ixlalor.certeurope.ra.tools.api.dto;

import com.ixlalor.jcore.rest.dto.BaseDTO;

/**
 * Configuration of a client version: its status and, when it is to be updated, the new version and where to get it.
 */
public class ClientConfiguration extends BaseDTO {

    private ClientStatus status;
    private String updateVersion;
    private String updateUrl;

    public ClientStatus getStatus() {
        return status;
    }

    public void setStatus(final ClientStatus status) {
        this.status = status;
    }

    public String getUpdateVersion() {
        return updateVersion;
    }

    public void setUpdateVersion(final String updateVersion) {
        this.updateVersion = updateVersion;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public void setUpdateUrl(final String updateUrl) {
        this.updateUrl = updateUrl;
    }

}
