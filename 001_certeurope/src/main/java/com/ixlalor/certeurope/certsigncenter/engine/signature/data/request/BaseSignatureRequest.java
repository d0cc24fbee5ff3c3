package com.ixlalor.certeurope.certsigncenter.engine.signature.data.request;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.TrustStoreParameters;

import java.security.cert.X509CRL;
import java.util.Set;

/**
 * The class implements {@link BaseSignatureRequest} containing required data to trust the signer's
 * certificate.
 */
public class BaseSignatureRequest {
	/**
	 * A set of trusted Certificate Authorities.
	 */
	protected TrustStoreParameters trustStoreParameters;

	/**
	 * A set of Certificate Revocation List (CRL).
	 */
	protected Set<X509CRL> x509CRLs;

	/**
	 * The parameter to indicate whether to fail the signature creation if the {@link com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.TimeStamp}
	 * is considered invalid.
	 */
	protected boolean failOnInvalidTimestamp;

	/**
	 * Parameter to turn on and off the validation of the signature.
	 */
	protected boolean checkSignatureValidation;

	/**
	 * Set the trustStoreParameters.
	 * @param trustStoreParameters the trust store parameters to set
	 */
	public void setTrustStoreParameters(TrustStoreParameters trustStoreParameters) {
		this.trustStoreParameters = trustStoreParameters;
	}
	/**
	 * Returns the trustStoreParameters.
	 * @return the trust store parameters
	 */
	public TrustStoreParameters getTrustStoreParameters() {
		return trustStoreParameters;
	}

	/**
	 * Returns the set of {@link X509CRL}
	 * @return the certificate revocation lists
	 */
	public Set<X509CRL> getX509CRLs() {
		return x509CRLs;
	}

	/**
	 * Set {@link X509CRL}
	 * @param x509CRLs the certificate revocation lists to set
	 */
	public void setX509CRLs(Set<X509CRL> x509CRLs) {
		this.x509CRLs = x509CRLs;
	}

	/** Returns true if the operation should fail when the {@link com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.TimeStamp} is considered invalid, false otherwise */
	public boolean isFailOnInvalidTimestamp() {
		return failOnInvalidTimestamp;
	}

	/** Sets whether the operation should fail when the {@link com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.TimeStamp} is considered invalid */
	public void setFailOnInvalidTimestamp(boolean failOnInvalidTimestamp) {
		this.failOnInvalidTimestamp = failOnInvalidTimestamp;
	}

	/** Returns true if the signature shall be validated. */
	public boolean isCheckSignatureValidation() {
		return checkSignatureValidation;
	}

	/** Sets if the signature shall be validated. */
	public void setCheckSignatureValidation(boolean checkSignatureValidation) {
		this.checkSignatureValidation = checkSignatureValidation;
	}
}
