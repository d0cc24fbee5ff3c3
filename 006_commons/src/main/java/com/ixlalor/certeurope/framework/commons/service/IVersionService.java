/*
 * Contract for supplying the application's version text to callers such as VersionController.
 */
package com.ixlalor.certeurope.framework.commons.service;

public interface IVersionService {
    String getVersion();
}
