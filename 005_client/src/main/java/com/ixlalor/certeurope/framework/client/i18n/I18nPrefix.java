/*
 * First part of bundle keys, joined to the key part with a dot, for example ASK_PIN gives
 * "askPin.<key>".
 */
package com.ixlalor.certeurope.framework.client.i18n;

public enum I18nPrefix implements I18nKeys {

	ERROR("error"),
	ASK_PIN("askPin"),
	TOKEN_REQUEST("token.request"),
	ENROLLMENT_STEP("enrollment.step");

	String	prefix;

	I18nPrefix(final String prefix) {
		this.prefix = prefix;
	}

	@Override
	public String getValue() {
		return this.prefix;
	}
}
