/*
 * Implements the renewal calls against the registration authority through one IRaUser client held
 * in a field. initConnection builds that client from a RestTemplate set up with the chosen
 * certificate keystore and the configured base URL. Every other method calls through it, so each
 * throws NullPointerException until initConnection has run. getCustomizedDocuments downloads RENEW
 * documents into a new temporary directory, uploadSignedPDF sends the signed one back, and commit
 * marks the token activated.
 */
package com.ixlalor.certeurope.trustedkeymanager.service.impl;

import com.google.common.base.Throwables;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.Document;
import com.ixlalor.certeurope.ra.api.common.model.BasicTokenRequest;
import com.ixlalor.certeurope.ra.api.common.model.TokenStatus;
import com.ixlalor.certeurope.ra.client.user.IRaUser;
import com.ixlalor.certeurope.ra.client.user.impl.RaUserTemplate;
import com.ixlalor.certeurope.ra.client.user.model.RenewRequest;
import com.ixlalor.certeurope.ra.client.user.model.RenewableStatus;
import com.ixlalor.certeurope.ra.client.user.model.UserToken;
import com.ixlalor.certeurope.trustedkeymanager.common.RestTemplateConfiguration;
import com.ixlalor.certeurope.trustedkeymanager.configuration.TrustedKeyManagerProperties;
import com.ixlalor.certeurope.trustedkeymanager.service.CertificateRAService;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(StdCertificateRAService.STD_CERTIFICATE_RA_SERVICE)
public class StdCertificateRAService implements CertificateRAService {

	public static final String STD_CERTIFICATE_RA_SERVICE = "StdCertificateRAService";

	private static final Logger LOGGER = LoggerFactory.getLogger(StdCertificateRAService.class);

	/**
	 * Replaced on each initConnection call and used by every later call on this bean.
	 */
	private IRaUser raUserTemplate;

	@Autowired
	private TrustedKeyManagerProperties properties;

	@Autowired
	private RestTemplateConfiguration restTemplateConfiguration;

	@Override
	public void initConnection(KeyStore selectedCertificateKeyStore) {
		this.raUserTemplate = new RaUserTemplate(restTemplateConfiguration.restTemplate(selectedCertificateKeyStore),
				properties.getBaseUrl());
		// init runs once on each new client, before any operation can use it.
		this.raUserTemplate.init();
	}

	@Override
	public UserToken getUserToken() {
		return raUserTemplate.getUserTokenOperations().getToken();
	}

	@Override
	public RenewableStatus getRenewableStatus(UserToken token) {
		return raUserTemplate.getUserTokenOperations().getRenewableStatus(token);
	}

	@Override
	public BasicTokenRequest getTokenRequest(UserToken token) {
		return raUserTemplate.getTokenRequestOperations().getTokenRequest(token);
	}

	@Override
	public BasicTokenRequest getRenewTokenRequest(UserToken token) {
		return raUserTemplate.getTokenRequestOperations().getRenewTokenRequest(token);
	}

	@Override
	public int addRenewRequest(RenewRequest renewRequest) {
		return raUserTemplate.getTokenRequestOperations().addRenewRequest(renewRequest);
	}

	@Override
	public void updateOTPContact(String otpContact) {
		this.raUserTemplate.getUserTokenOperations().updateOTPContact(otpContact);
	}

	@Override
	public List<File> getCustomizedDocuments() {
		LOGGER.info("===> Retrieving pre-filled PDF");
		List<File> files = new LinkedList<>();

		// The directory is named TKM_ plus a 14-digit timestamp down to the second, under the
		// system temp path; two calls in the same second get the same name.
		File tmpDirectory = new File(FileUtils.getTempDirectoryPath(),
				new SimpleDateFormat("'TKM_'yyyyMMddHHmmss").format(new Date()));
		try {
			tmpDirectory.mkdir();
		} catch (SecurityException e) {
			LOGGER.error("Error when creating temp diectory", e);
			Throwables.propagate(e);
		}

		raUserTemplate.getDocumentOperations().getDocuments().getCollection().stream()
				.filter(d -> "RENEW".equals(d.getProfileType())).forEach(d -> {
					try {
						// Going through resolveInDirectory keeps a document name from placing the
						// file outside the temporary directory.
						File tmp = resolveInDirectory(tmpDirectory, d.getName());
						LOGGER.info("Selected file: " + d.getName());
						FileUtils.writeByteArrayToFile(tmp, raUserTemplate.getDocumentOperations().getDocument(d.getUri()));
						files.add(tmp);
					} catch (IOException e) {
						LOGGER.error("Error while retrieving document from RA at " + d.getUri(), e);
						// The wrapped exception leaves forEach, so later documents are not
						// fetched, and files already written stay on disk.
						Throwables.propagate(e);
					}
				});
		return files;
	}

	/**
	 * Both paths are made canonical, so . and .. segments and symbolic links are resolved before
	 * the check. A name that resolves to the directory itself, such as ".", or outside it, such as
	 * "../a.pdf", raises IOException. Path.startsWith compares whole name elements, so a sibling
	 * directory that shares a prefix does not pass.
	 */
	private static File resolveInDirectory(File directory, String name) throws IOException {
		File base = directory.getCanonicalFile();
		File file = new File(base, name).getCanonicalFile();
		if (file.equals(base) || !file.toPath().startsWith(base.toPath())) {
			throw new IOException("Invalid document name: " + name);
		}
		return file;
	}

	@Override
	public void uploadSignedPDF(Document document) {
		LOGGER.info("Uploading signed contract");
		// The signed content is sent under the same RENEW type used to pick the downloads.
		raUserTemplate.getDocumentOperations().sendSignedDocument("RENEW", document.getContent());
	}

	@Override
	public void commit() {
		// Marks the token ACTIVATED on the registration authority.
		raUserTemplate.getUserTokenOperations().updateTokenStatus(TokenStatus.ACTIVATED);
	}
}
