/*
 * Sends a timestamp query to the configured server and returns the raw response bytes. Each call
 * builds its own OkHttp client from the factory's client for the configured timeout. It adds an
 * AccessTokenInterceptor so the POST carries a bearer token from TokenManager.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.infocert.api.impl;

import com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions.TimeStampException;
import com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.infocert.access.token.AccessTokenInterceptor;
import com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.infocert.api.TimestampApi;
import com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.infocert.okhttp.OkHttpClientFactory;
import com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.param.TimeStampParameters;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Implementation of the {@link TimestampApi} interface provided by InfoCert.
 *
 */
public class InfoCerTimestampApiImpl implements TimestampApi {

	@Override
	public byte[] getTimestampToken(byte[] tsq, TimeStampParameters timeStampParameters) {
		try {
			// newBuilder starts from the factory client's configuration. Adding the interceptor
			// below changes only the client built here, not the one the factory hands out.
			OkHttpClient.Builder clientBuilder =
					OkHttpClientFactory.getInstance(timeStampParameters.getTimeout()).newBuilder();

			// The query bytes are posted unchanged with the application/timestamp-query media
			// type.
			Request request = new Request.Builder().url(timeStampParameters.getUrl())
					.post(RequestBody.create(tsq, MediaType.parse("application/timestamp-query"))).build();

			clientBuilder.addInterceptor(new AccessTokenInterceptor(timeStampParameters));
			OkHttpClient client = clientBuilder.build();

			try (Response response = client.newCall(request).execute()) {
				if (!response.isSuccessful()) {
					throw new TimeStampException("Cannot create timestamp : " + response.code() + " - " + response.message());
				}
				return getResponseAsByteArray(response);
			}
		} catch (Exception e) {
			// Token failures raised inside the interceptor and the non-success status thrown above
			// both end up wrapped in this connection-problem exception.
			throw new TimeStampException("Problem when connecting to TimeStamp server.", e);
		}
	}

	/**
	 * Reads the whole body into memory. A read failure becomes a TimeStampException, which the
	 * caller's catch wraps once more.
	 */
	private static byte[] getResponseAsByteArray(Response response) {
		try {
			return response.body().bytes();
		} catch (IOException e) {
			throw new TimeStampException("IO exception when reading TimeStamp response. ", e);
		}
	}

}
