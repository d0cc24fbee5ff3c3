/*
 * Mutable holder for the RSA modulus bit length and key role that a strategy passes into an RSA
 * template function.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.template;

public class RSAParams {
	
	int length;
	KeyRole role;
	
	public RSAParams(int length, KeyRole role) {
		this.length = length;
		this.role = role;
	}
	
	public int getLength() {
		return length;
	}
	public void setLength(int length) {
		this.length = length;
	}
	public KeyRole getRole() {
		return role;
	}
	public void setRole(KeyRole role) {
		this.role = role;
	}
}
