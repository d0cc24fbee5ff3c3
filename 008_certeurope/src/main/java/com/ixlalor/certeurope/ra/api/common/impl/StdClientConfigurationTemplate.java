/*
 * Loads the configuration for one client version from a REST collection and answers questions
 * about it. The constructor does a GET on collectionUri + "/{version}" through fetch and keeps the
 * result. The other accessors read only that stored configuration, so they make no further
 * requests. restTemplate and collectionUri come from TemplateBase.
 */
package com.ixlalor.certeurope.ra.api.common.impl;

import com.ixlalor.certeurope.ra.api.common.IClientConfigurationOperations;
import com.ixlalor.certeurope.ra.api.common.UnReachableToolsApiException;
import com.ixlalor.certeurope.ra.tools.api.dto.ClientConfiguration;
import com.ixlalor.certeurope.ra.tools.api.dto.ClientStatus;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

public class StdClientConfigurationTemplate extends TemplateBase implements IClientConfigurationOperations {

	private static final Logger LOGGER = LoggerFactory.getLogger(StdClientConfigurationTemplate.class);

	private final ClientConfiguration clientConfiguration;

	public StdClientConfigurationTemplate(String baseUrl, String collectionPath, RestTemplate restTemplate,
			String clientVersion) {
		super(baseUrl, collectionPath, restTemplate);
		// Construction needs a working network call: an HTTP 4xx or 5xx, or an empty body, makes
		// fetch return empty and this throws UnReachableToolsApiException.
		clientConfiguration = fetch(clientVersion).orElseThrow(UnReachableToolsApiException::new);
	}

	@Override
	public boolean isDeprecated() {
		// Comparing from the enum constant means a null status gives false.
		return ClientStatus.DEPRECATED.equals(clientConfiguration.getStatus());
	}

	@Override
	public Optional<String> getNewVersion() {
		return Optional.ofNullable(clientConfiguration.getUpdateVersion());
	}

	@Override
	public Optional<String> getDownloadURL() {
		return Optional.ofNullable(clientConfiguration.getUpdateUrl());
	}

	@Override
	public final Optional<ClientConfiguration> fetch(String version) {
		try {
			// The version is expanded as a URI variable, so it is encoded, not concatenated raw.
			// For example, "1.2" gives collectionUri + "/1.2".
			return Optional.ofNullable(restTemplate.getForObject(collectionUri + "/{version}", ClientConfiguration.class, version));
		} catch (HttpServerErrorException | HttpClientErrorException e) {
			LOGGER.warn("error on fetch tools root api", e);
			return Optional.<ClientConfiguration> empty();
		}
	}

}
