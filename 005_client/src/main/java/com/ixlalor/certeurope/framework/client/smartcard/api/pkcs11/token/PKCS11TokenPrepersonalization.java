/*
 * Mutable holder for three strings, sopin, signpuk and label, each read and written through a
 * plain getter and setter with no checks, so any value, null included, is kept as given.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token;

public class PKCS11TokenPrepersonalization {
	private String sopin;
	private String signpuk;
	private String label;

	public String getSopin() {
		return sopin;
	}

	public void setSopin(String sopin) {
		this.sopin = sopin;
	}

	public String getSignpuk() {
		return signpuk;
	}

	public void setSignpuk(String signpuk) {
		this.signpuk = signpuk;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

}
