/*
 * Read-only view of one client configuration, fetched by a version string, giving its deprecation
 * flag and an optional replacement version and download URL.
 */
package com.ixlalor.certeurope.ra.api.common;

import com.ixlalor.certeurope.framework.apps.service.fragment.reader.FetchService;
import com.ixlalor.certeurope.ra.tools.api.dto.ClientConfiguration;

import java.util.Optional;

public interface IClientConfigurationOperations extends
		FetchService<String, ClientConfiguration> {

	boolean isDeprecated();

	Optional<String> getNewVersion();

	Optional<String> getDownloadURL();

}
