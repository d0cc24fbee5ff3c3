/*
 * Immutable carrier of the values that prepersonalize needs: old and new sopin, old and new
 * signpuk, and a label, all fixed in the constructor and exposed only through getters.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token;

public class PKCS11TokenPrepersonalizationParams {
	private String oldSopin;
	private String newSopin;
	private String oldSignpuk;
	private String newSignpuk;
	private String label;

	/**
	 * Arguments are stored exactly as passed, with no null or format checks; the token classes
	 * read the old and new signpuk from here during prepersonalize.
	 */
	public PKCS11TokenPrepersonalizationParams(String oldSopin, String newSopin, String oldSignpuk, String newSignpuk,
			String label) {
		this.oldSopin = oldSopin;
		this.newSopin = newSopin;
		this.oldSignpuk = oldSignpuk;
		this.newSignpuk = newSignpuk;
		this.label = label;
	}

	public String getOldSopin() {
		return oldSopin;
	}

	public String getNewSopin() {
		return newSopin;
	}

	public String getOldSignpuk() {
		return oldSignpuk;
	}

	public String getNewSignpuk() {
		return newSignpuk;
	}

	public String getLabel() {
		return label;
	}

}
