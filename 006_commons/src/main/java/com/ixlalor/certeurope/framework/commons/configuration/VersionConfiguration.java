package com.ixlalor.certeurope.framework.commons.configuration;

import com.ixlalor.certeurope.framework.commons.controller.VersionController;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Configures the endpoint /version.
 */
@Configuration
@Import(VersionController.class)
public class VersionConfiguration {

}
