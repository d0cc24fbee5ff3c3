/*
 * Jackson-bound body of the tools API root, carrying the URI of the client-configurations
 * resource.
 */
package com.ixlalor.certeurope.ra.api.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ToolsResourceLinks {
	@JsonProperty("@clientConfigurations")
	private String clientConfigurationsUri;

	public String getClientConfigurationsUri() {
		return clientConfigurationsUri;
	}

	public void setClientConfigurationsUri(String clientConfigurationsUri) {
		this.clientConfigurationsUri = clientConfigurationsUri;
	}
}
