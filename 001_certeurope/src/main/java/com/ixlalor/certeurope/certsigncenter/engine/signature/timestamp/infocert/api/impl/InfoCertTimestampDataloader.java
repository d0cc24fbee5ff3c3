/*
 * Plugs the token-authenticated timestamp client into the DSS library as a TimestampDataLoader.
 * The constructor checks the required settings up front. post hands every timestamp request to
 * InfoCerTimestampApiImpl and turns its failures into the library's external-resource exception.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.infocert.api.impl;

import com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions.DSSExternalResourceException;
import com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions.TimeStampException;
import com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.param.TimeStampParameters;

import eu.europa.esig.dss.service.http.commons.TimestampDataLoader;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link TimestampDataLoader} provided by InfoCert.
 *
 */
public class InfoCertTimestampDataloader extends TimestampDataLoader {

	private static final Logger LOG = LoggerFactory.getLogger(InfoCertTimestampDataloader.class);

	private InfoCerTimestampApiImpl api = new InfoCerTimestampApiImpl();

	private TimeStampParameters parameters;

	/**
	 * Fails fast with a NullPointerException that names the missing setting. A misconfiguration
	 * therefore shows up when the loader is built rather than at the first timestamp request.
	 */
	public InfoCertTimestampDataloader(TimeStampParameters parameters) {
		Objects.requireNonNull(parameters, "TimeStampParameters cannot be null!");
		Objects.requireNonNull(parameters.getUrl(), "timeStamp URL cannot be null!");
		Objects.requireNonNull(parameters.getProvider(), "timeStamp provider cannot be null!");
		Objects.requireNonNull(parameters.getClientId(), "timeStamp client id cannot be null!");
		Objects.requireNonNull(parameters.getClientSecret(), "timeStamp client secret cannot be null!");
		Objects.requireNonNull(parameters.getTokenEndpoint(), "timeStamp token endpoint cannot be null!");
		this.parameters = parameters;
	}

	@Override
	public byte[] post(String url, byte[] content) {
		LOG.debug("Start fetching infoCert timestamp token");
		try {
			// The content is sent to the URL held in the parameters and authenticated with the
			// parameters' client credentials.
			return api.getTimestampToken(content, parameters);
		} catch (TimeStampException e) {
			// Only TimeStampException is translated here; any other runtime exception passes
			// through unchanged.
			throw new DSSExternalResourceException("Unable to get infoCert timeStamp Token", e);
		}
	}

}
