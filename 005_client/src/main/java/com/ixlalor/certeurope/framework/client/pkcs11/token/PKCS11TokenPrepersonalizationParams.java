package com.ixlalor.certeurope.framework.client.pkcs11.token;

/**
 * Contains parameters available for token prepersonalization
 *
 */
public class PKCS11TokenPrepersonalizationParams {

	private String oldSopin;
	private String newSopin;
	private String oldSignpuk;
	private String newSignpuk;
	private String label;

	/**
	 * {@linkplain PKCS11TokenPrepersonalizationParams} Constructor
	 * 
	 * @param oldSopin
	 *            SOPIN before prepersonalization
	 * @param newSopin
	 *            SOPIN after prepersonalization
	 * @param oldSignpuk
	 *            SIGNPUK before prepersonalization
	 * @param newSignpuk
	 *            SIGNPUK after prepersonalization
	 * @param label
	 *            Token label
	 */
	public PKCS11TokenPrepersonalizationParams(String oldSopin, String newSopin, String oldSignpuk, String newSignpuk,
			String label) {
		this.oldSopin = oldSopin;
		this.newSopin = newSopin;
		this.oldSignpuk = oldSignpuk;
		this.newSignpuk = newSignpuk;
		this.label = label;
	}

	/**
	 * @return the oldSopin
	 */
	public String getOldSopin() {
		return oldSopin;
	}

	/**
	 * @return the newSopin
	 */
	public String getNewSopin() {
		return newSopin;
	}

	/**
	 * @return the oldSignpuk
	 */
	public String getOldSignpuk() {
		return oldSignpuk;
	}

	/**
	 * @return the newSignpuk
	 */
	public String getNewSignpuk() {
		return newSignpuk;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}
}
