/*
 * Drives token activation as an ordered set of calls on one shared instance. start clears the
 * stored state, requestAuth records the serial number and asks the RA service for contact info,
 * and auth sends the one-time password together with that recorded serial. unlock fetches the
 * token's secrets from the RA service and hands the SO PIN with the new PIN to the token service,
 * and commit asks the RA service to commit. Because auth relies on the serial saved by
 * requestAuth, requestAuth must run first on the same instance.
 */
package com.ixlalor.certeurope.trustedkeymanager.service.impl;

import com.google.common.base.Preconditions;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.IPKCS11Token;
import com.ixlalor.certeurope.ra.api.common.model.AdminSecretInfo;
import com.ixlalor.certeurope.ra.client.user.model.ContactInfo;
import com.ixlalor.certeurope.ra.client.user.model.UserToken;
import com.ixlalor.certeurope.trustedkeymanager.service.ActivationService;
import com.ixlalor.certeurope.trustedkeymanager.service.RAService;
import com.ixlalor.certeurope.trustedkeymanager.service.TokenService;

import iaik.pkcs.pkcs11.TokenException;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StdActivationService implements ActivationService {

	private static final Logger LOGGER = LoggerFactory.getLogger(StdActivationService.class);

	@Autowired
	TokenService tokenService;

	@Autowired
	RAService serverService;

	private String serial;
	/**
	 * Holds the secrets fetched by the most recent unlock call, replacing any earlier value.
	 */
	private AdminSecretInfo secrets;
	private IPKCS11Token token;
	private String pin;

	public void start() {
		this.serial = null;
		this.secrets = null;
		this.token = null;
		this.pin = null;
	}

	@Override
	public ContactInfo requestAuth(String serialNumber, String uuid) {
		Preconditions.checkArgument(Objects.nonNull(serialNumber));
		Preconditions.checkArgument(Objects.nonNull(uuid));

		this.serial = serialNumber;
		return serverService.requestAuth(serialNumber, uuid);
	}

	@Override
	public void auth(String otp) {
		Preconditions.checkArgument(Objects.nonNull(otp));

		serverService.auth(this.serial, otp);
	}

	@Override
	public void unlock(IPKCS11Token token, String pin, boolean commit) {
		Preconditions.checkArgument(Objects.nonNull(token));
		Preconditions.checkArgument(Objects.nonNull(pin));

		UserToken userToken = serverService.getUserToken();

		// Retrieving SOPIN
		secrets = this.serverService.getTokenSecrets(userToken);

		try {
			tokenService.unlock(token, secrets.getSopin(), pin, commit);
		} catch (TokenException e) {
			LOGGER.error("Error while unlocking token", e);
			// Token failures are rethrown unchecked, so callers of unlock need not handle
			// TokenException.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void commit() {
		serverService.commit();
	}

}
