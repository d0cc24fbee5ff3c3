package com.ixlalor.certeurope.framework.client.service;

public interface ICheckConfigurationService {
    /**
     * Starts the configuration check.
     */
    void checkVersion();
}
