/*
 * Lets DSS sign through a PKCS#11 token reached via a PKCS11ProviderObject, exposing only the
 * private key stored under one alias. getKeys returns one entry when the token is present and that
 * alias holds a private key, and an empty list otherwise. close ends the token manager's session
 * and then always closes the provider object, even when ending the session fails.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.token;

import eu.europa.esig.dss.DSSException;
import eu.europa.esig.dss.token.AbstractSignatureTokenConnection;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.KSPrivateKeyEntry;

import iaik.pkcs.pkcs11.Session;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements SignatureTokenConnection for IAIK Pkcs11
 */
public class IAIKPKCS11SignatureToken extends AbstractSignatureTokenConnection {

	private static final Logger LOGGER = LoggerFactory.getLogger(IAIKPKCS11SignatureToken.class);

	/**
	 * Shared with the caller and closed by close, so the token must not be used after close.
	 */
	private PKCS11ProviderObject pkcs11ProviderObject;
	private String keyAlias;

	public IAIKPKCS11SignatureToken(PKCS11ProviderObject pkcs11ProviderObject, String keyAlias) {
		this.pkcs11ProviderObject = pkcs11ProviderObject;
		this.keyAlias = keyAlias;
	}

	@Override
	public void close() {
		try {
			Session session = pkcs11ProviderObject.getTokenManager()
					.getSession(false);
			pkcs11ProviderObject.getTokenManager()
					.closeSession(session);
		} catch (Exception e) {
			LOGGER.error("Close pkcs11 session error : ", e);
		} finally {
			// Runs in finally so the provider object is closed even when getting or closing the
			// session throws.
			pkcs11ProviderObject.close();
		}
	}

	/**
	 * Every entry is labelled with the configured alias; any failure, including a lookup error, is
	 * logged and rethrown as a DSSException.
	 */
	@Override
	public List<DSSPrivateKeyEntry> getKeys() throws DSSException {
		try {
			List<DSSPrivateKeyEntry> list = new ArrayList<DSSPrivateKeyEntry>();
			List<KeyStore.PrivateKeyEntry> privateKeyEntryList = getPrivateKeyEntryList();
			for (int i = 0; i < privateKeyEntryList.size(); i++) {
				list.add(new KSPrivateKeyEntry(keyAlias, privateKeyEntryList.get(i)));
			}
			return list;
		} catch (Exception e) {
			LOGGER.error("Can't initialize IAIK PKCS#11 security provider. Reason: ", e);
			throw new DSSException("[IAIK PKCS#11] Can't initialize security provider. Reason: ", e);
		}
	}

	private List<KeyStore.PrivateKeyEntry> getPrivateKeyEntryList() {
		try {
			// When no token is present, the method returns an empty list instead of an error.
			if (pkcs11ProviderObject.getTokenManager()
					.isTokenPresent()) {
				List<KeyStore.PrivateKeyEntry> privateKeyEntryList = new ArrayList<KeyStore.PrivateKeyEntry>();
				KeyStore tokenKeyStore = pkcs11ProviderObject.getTokenManager()
						.getKeyStore();
				// The key is read with a null password, and by the KeyStore contract an unknown
				// alias gives null.
				Key keyTmp = tokenKeyStore.getKey(keyAlias, null);
				// A missing key or a key that is not private adds nothing, so the result holds
				// zero or one entry.
				if (keyTmp instanceof PrivateKey) {
					Certificate[] certificateChain = tokenKeyStore.getCertificateChain(keyAlias);
					KeyStore.PrivateKeyEntry privateKeyEntry = new KeyStore.PrivateKeyEntry((PrivateKey) keyTmp, certificateChain);
					privateKeyEntryList.add(privateKeyEntry);
				}
				return privateKeyEntryList;
			}
			return Collections.emptyList();
		} catch (Exception e) {
			LOGGER.error("TokenObject loadCertificates : ", e);
			throw new DSSException(e);
		}
	}

}
