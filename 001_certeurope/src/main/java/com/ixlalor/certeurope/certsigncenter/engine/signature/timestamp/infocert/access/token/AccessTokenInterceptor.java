/*
 * Adds a bearer token to each HTTP request that passes through an OkHttp client. The constructor
 * copies the token endpoint, the client credentials and the timeout from the parameters. Each
 * interception then asks TokenManager for a current token before it hands the rewritten request on
 * down the chain.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.infocert.access.token;

import com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.param.TimeStampParameters;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * {@link Interceptor} to add the access token to timestamp Server request header.
 *
 */
public class AccessTokenInterceptor implements Interceptor {

	private final String tokenEndpoint;

	private final String clientId;

	private final String clientSecret;

	private final long timeOut;

	public AccessTokenInterceptor(final TimeStampParameters timeStampParameters) {
		tokenEndpoint = timeStampParameters.getTokenEndpoint();
		clientId = timeStampParameters.getClientId();
		clientSecret = timeStampParameters.getClientSecret();
		timeOut = timeStampParameters.getTimeout();
	}

	@Override
	public Response intercept(final Chain chain) throws IOException {
		// This runs on every request. TokenManager returns its cached token unless the token is
		// missing or close to expiry, in which case it fetches a new one first.
		final String token = TokenManager.getToken(tokenEndpoint, clientId, clientSecret, timeOut);
		final Request authenticatedRequest = newRequestWithAccessToken(chain.request(), token);
		return chain.proceed(authenticatedRequest);
	}

	private Request newRequestWithAccessToken(final Request request, final String accessToken) {
		// Removing the header before setting it leaves the request with exactly one Authorization
		// header, and that header holds this token.
		return request.newBuilder().removeHeader("Authorization").header("Authorization", "Bearer " + accessToken).build();
	}
}
