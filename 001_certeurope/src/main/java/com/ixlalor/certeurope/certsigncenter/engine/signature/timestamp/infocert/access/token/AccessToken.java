/*
 * Jackson-bound holder of the two fields read from the token response; any other JSON properties
 * are ignored.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.infocert.access.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * OAuth2 access token answered by the InfoCert token endpoint.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessToken {

	@JsonProperty("access_token")
	private String accessToken;

	/**
	 * Stays 0 when the response has no expires_in, because Jackson leaves an absent int at its
	 * default.
	 */
	@JsonProperty("expires_in")
	private int expiresIn;

	public String getAccessToken() {
		return accessToken;
	}

	public int getExpiresIn() {
		return expiresIn;
	}
}
