/*
 * Bootstraps the tools API client: the constructor validates its arguments, then GETs the root
 * resource at baseUrl to find the client-configurations link. From that link it builds a
 * StdClientConfigurationTemplate, which makes a second GET for clientVersion. Construction
 * therefore makes two requests and throws UnReachableToolsApiException if either yields no usable
 * data. After that the operations object is only returned, never rebuilt.
 */
package com.ixlalor.certeurope.ra.api.common.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.ixlalor.certeurope.ra.api.common.IClientConfigurationOperations;
import com.ixlalor.certeurope.ra.api.common.IRaTools;
import com.ixlalor.certeurope.ra.api.common.UnReachableToolsApiException;
import com.ixlalor.certeurope.ra.api.common.model.ToolsResourceLinks;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

public class StdRaTools implements IRaTools {
	private static final Logger LOGGER = LoggerFactory.getLogger(StdRaTools.class);

	private final IClientConfigurationOperations clientConfigurationOperations;

	public StdRaTools(String baseUrl, RestTemplate restTemplate,
			String clientVersion) {
		// Guava checkArgument throws IllegalArgumentException. For example, a null restTemplate, a
		// baseUrl of "" or a null clientVersion all fail here, before any request is made; an
		// empty clientVersion is still allowed.
		Preconditions.checkArgument(Objects.nonNull(restTemplate));
		Preconditions.checkArgument(!Strings.isNullOrEmpty(baseUrl));
		Preconditions.checkArgument(Objects.nonNull(clientVersion));

		ToolsResourceLinks resourceLinks = fetchToolsResourceLinks(
				restTemplate, baseUrl).orElseThrow(UnReachableToolsApiException::new);
		
		// The root response can parse without the link. An absent or empty "@clientConfigurations"
		// value stops construction here with a specific message.
		if (Objects.isNull(resourceLinks)
				|| Strings.isNullOrEmpty(resourceLinks
						.getClientConfigurationsUri())) {
			throw new UnReachableToolsApiException("Client-configurations resource is UnReachable");
		}

		clientConfigurationOperations = new StdClientConfigurationTemplate(
				baseUrl, resourceLinks.getClientConfigurationsUri(),
				restTemplate, clientVersion);

	}

	private Optional<ToolsResourceLinks> fetchToolsResourceLinks(
			RestTemplate restTemplate, String baseUrl) {
		try {
			return Optional
					.ofNullable(restTemplate.getForObject(baseUrl,
							ToolsResourceLinks.class));
		} catch (HttpServerErrorException | HttpClientErrorException e) {
			LOGGER.warn("error on fetch tools root api", e);
			return Optional.empty();
		}
	}

	@Override
	public IClientConfigurationOperations getClientConfigurationOperations() {
		return clientConfigurationOperations;
	}

}
