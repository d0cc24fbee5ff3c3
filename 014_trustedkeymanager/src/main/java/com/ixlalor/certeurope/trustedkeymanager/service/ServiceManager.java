/*
 * Spring component that gathers the application's services behind one object, so callers hold a
 * single ServiceManager and reach the activation, token, RA, certificate, diagnostic, property,
 * routing, renewal, signature and country services through its getters. Every field is filled by
 * field injection after construction, so the getters return null until Spring has wired the bean,
 * and the context fails to start if any of these dependencies has no matching bean. The class
 * keeps no state of its own and adds no logic: each getter returns the injected reference as is.
 */
package com.ixlalor.certeurope.trustedkeymanager.service;

import com.ixlalor.certeurope.certsigncenter.engine.signature.services.SignatureService;
import com.ixlalor.certeurope.framework.client.service.BaseDiagnosticService;
import com.ixlalor.certeurope.framework.client.service.ICertificateService;
import com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerDelegate;
import com.ixlalor.certeurope.trustedkeymanager.configuration.TrustedKeyManagerProperties;
import com.ixlalor.certeurope.trustedkeymanager.service.impl.RouteManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServiceManager {

	@Autowired
	private ActivationService activationService;

	@Autowired
	private TokenService tokenService;

	@Autowired
	private RAService raService;
	
	@Autowired
	private CertificateRAService certificateRAService;

	/**
	 * The type argument is part of the match, so Spring picks a bean whose generic type fits
	 * BaseDiagnosticService<TrustedKeyManagerDelegate>.
	 */
	@Autowired
	private BaseDiagnosticService<TrustedKeyManagerDelegate> diagnosticService;

	@Autowired
	private TrustedKeyManagerProperties propertyService;

    @Autowired
    private ICertificateService certificateService;

	@Autowired
	private RouteManager routerService;
	
	@Autowired
	private RenewalService renewalService;
	
	@Autowired
	private SignatureService signatureService;
	
	@Autowired
	private CountryService countryService;
	
	public ActivationService getActivationService() {
		return activationService;
	}

	public TokenService getTokenService() {
		return tokenService;
	}

	public RAService getRaService() {
		return raService;
	}
	
	public CertificateRAService getCertificateRAService() {
		return certificateRAService;
	}

	public BaseDiagnosticService<TrustedKeyManagerDelegate> getDiagnosticService() {
		return diagnosticService;
	}

	public TrustedKeyManagerProperties getPropertyService() {
		return propertyService;
	}
	
	public ICertificateService getCertificateService() {
		return certificateService;
	}

	public RouteManager getRouterService() {
		return routerService;
	}

	public RenewalService getRenewalService() {
		return renewalService;
	}

	public SignatureService getSignatureService() {
		return signatureService;
	}
	
	public CountryService getCountryService() {
		return countryService;
	}
	
}
