/*
 * Entry point that exposes the client-configuration operations of the tools API.
 */
package com.ixlalor.certeurope.ra.api.common;

public interface IRaTools {
    /**
     * Operations on ClientConfiguration
     */
    IClientConfigurationOperations getClientConfigurationOperations();
}
