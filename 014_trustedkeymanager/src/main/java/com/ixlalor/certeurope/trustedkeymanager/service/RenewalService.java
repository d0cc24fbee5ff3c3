/*
 * Declares signing a PDF stream under a document name with an IAIK PKCS#11 provider and keystore,
 * returning the signed Document.
 */
package com.ixlalor.certeurope.trustedkeymanager.service;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.Document;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.InputStream;
import java.security.KeyStore;

public interface RenewalService {
	
	public Document sign(InputStream pdf, String documentName, IAIKPkcs11 provider, KeyStore keystore) throws Exception;

}
