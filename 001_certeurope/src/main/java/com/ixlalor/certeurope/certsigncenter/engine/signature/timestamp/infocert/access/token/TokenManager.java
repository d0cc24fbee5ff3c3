/*
 * Fetches and caches one access token using the client credentials grant, keeping it in static
 * fields shared by all callers. getToken is the entry point: on first use it calls init, which
 * calls refreshToken. It refreshes again whenever tokenIsExpired finds the cached token within
 * twenty seconds of its lifetime. getToken is synchronized, so concurrent callers wait for a
 * refresh in progress instead of starting their own.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.infocert.access.token;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions.TimeStampException;
import com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.infocert.okhttp.OkHttpClientFactory;

import java.time.Instant;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenManager {

	private static final Logger LOG = LoggerFactory.getLogger(TokenManager.class);

	private static String token;

	/**
	 * Lifetime taken from the token response's expires-in value, which is compared against epoch
	 * seconds.
	 */
	private static int tokenAge;

	private static long tokenCreationTime;

	private TokenManager() {

	}

	public static synchronized String getToken(String tokenEndpoint, String clientId, String clientSecret, long timeOut) {
		if (token == null) {
			init(tokenEndpoint, clientId, clientSecret, timeOut);
		}

		if (tokenIsExpired()) {
			LOG.info("Current token is expired.");
			refreshToken(tokenEndpoint, clientId, clientSecret, timeOut);
		}
		return token;
	}

	private static boolean tokenIsExpired() {

		// Renews twenty seconds early. A token fetched at second 1000 with a lifetime of 300
		// counts as expired from second 1280. A lifetime of 20 or less makes a fresh token count
		// as expired at once, so getToken fetches again straight after init.
		final long tokenExpirationTime = tokenCreationTime + tokenAge - 20;

		return tokenExpirationTime <= Instant.now().getEpochSecond();
	}

	private static void init(String tokenEndpoint, String clientId, String clientSecret, long timeOut) {
		LOG.info("Initializing token is started..");
		refreshToken(tokenEndpoint, clientId, clientSecret, timeOut);
	}

	public static void refreshToken(String tokenEndpoint, String clientId, String clientSecret, long timeOut) {
		LOG.info("Retrieving a new token is started..");
		try {
			OkHttpClient okHttpClient = OkHttpClientFactory.getInstance(timeOut);
			StringBuilder sb = new StringBuilder();
			// The form body is grant_type=client_credentials&scope=timestamp. The client id and
			// secret travel separately, in a Basic Authorization header.
			sb.append("grant_type=").append("client_credentials");
			sb.append("&").append("scope=").append("timestamp");

			RequestBody body = RequestBody.create(sb.toString(), MediaType.parse("application/x-www-form-urlencoded"));

			Request request =
					new Request.Builder().url(tokenEndpoint).addHeader("Authorization", Credentials.basic(clientId, clientSecret))
							.post(body).build();

			try (Response response = okHttpClient.newCall(request).execute()) {
				if (!response.isSuccessful()) {
					throw new TimeStampException("Cannot get access token: " + response.code() + " - " + response.message());
				}
				final ObjectMapper om = new ObjectMapper();
				final AccessToken accessToken = om.readValue(response.body().string(), AccessToken.class);

				token = accessToken.getAccessToken();
				tokenAge = accessToken.getExpiresIn();
				// Creation time is taken after the response arrives, so time spent on the network
				// is not subtracted from the lifetime.
				tokenCreationTime = Instant.now().getEpochSecond();

			}
		} catch (Exception e) {
			// Any failure is wrapped here, including the non-success status thrown above and a
			// JSON parse error. The three cached fields keep their previous values, so on a first
			// call the token stays null.
			throw new TimeStampException("Problem when connecting to timeStamp IDP server.", e);
		}
	}
}
