/*
 * Declares the registration authority calls used for renewal: reading the user token and its
 * renewable status, fetching token requests, submitting a renew request, downloading pre-filled
 * documents, uploading a signed one and committing. In StdCertificateRAService every other method
 * uses the client that initConnection builds, so initConnection comes first.
 */
package com.ixlalor.certeurope.trustedkeymanager.service;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.Document;
import com.ixlalor.certeurope.ra.api.common.model.BasicTokenRequest;
import com.ixlalor.certeurope.ra.client.user.model.RenewRequest;
import com.ixlalor.certeurope.ra.client.user.model.RenewableStatus;
import com.ixlalor.certeurope.ra.client.user.model.UserToken;

import java.io.File;
import java.security.KeyStore;
import java.util.List;

public interface CertificateRAService {

	//	INIT
	UserToken getUserToken();
	
	void initConnection(KeyStore selectedCertificateKeyStore);
	
	void updateOTPContact( String otpContact);
	

	//	RENEWABLE
	int addRenewRequest(RenewRequest renewRequest);
	
	RenewableStatus getRenewableStatus(UserToken userToken);
	
	//	Token request
	BasicTokenRequest getTokenRequest(UserToken userToken);
	BasicTokenRequest getRenewTokenRequest(UserToken userToken);
	

	//	PDF
	List<File> getCustomizedDocuments();

	void uploadSignedPDF( Document document);

	//	Commit
	void commit();
}
