package com.ixlalor.certeurope.framework.client.service;

import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.IPKCS11Token;
import com.ixlalor.certeurope.framework.client.utils.CertificateFilter;
import com.ixlalor.certeurope.framework.client.utils.CertificateUtil;

import iaik.pkcs.pkcs11.TokenException;
import iaik.x509.extensions.ExtendedKeyUsage;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Service to list certificate from smartcard
 *
 */
@Component
public class CertificateService implements ICertificateService {

    /**
     * {@inheritDoc}
     */
    @Override
    public List<X509Certificate> listCertificate(IPKCS11Token token) throws CertificateException, TokenException {
        return listCertificate(token, Optional.empty());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<X509Certificate> getAuthenticationCertificate(IPKCS11Token token) throws CertificateException, TokenException {
        CertificateFilter filter = new CertificateFilter.Builder()
                .extendedKeyUsages(Arrays.asList(ExtendedKeyUsage.clientAuth))
                .keyUsages(Arrays.asList(CertificateUtil.KeyUsage.DIGITAL_SIGNATURE))
                .build();
        List<X509Certificate> certs = listCertificate(token, Optional.of(filter));
        return  Optional.ofNullable(certs.size()> 0 ? certs.get(0) : null );
    }

    /**
     * List certificate on the smartcard with filter
     * @param token
     * @param filter filter applied
     * @return list of certificate
     * @throws CertificateException
     * @throws TokenException
     */
    private List<X509Certificate> listCertificate(IPKCS11Token token, Optional<CertificateFilter> filter) throws CertificateException, TokenException {
        List<X509Certificate> certs = token.listCertificates();
        if(filter.isPresent()){
            CertificateFilter f = filter.get();
            List<CertificateUtil.KeyUsage> ku = f.getKeyUsages();
            certs = Objects.nonNull(ku)? certs.stream().filter(c -> hasKU(c, ku)).collect(Collectors.toList()) : certs;
            ExtendedKeyUsage eku = f.getExtendedKeyUsage();
            certs = Objects.nonNull(eku)? certs.stream().filter(c -> hasEKU(c, eku)).collect(Collectors.toList()) : certs;
        }
        return certs;
    }

    /**
     * Check if the certificate has all the keyUsage
     * @param cert
     * @param usage list of keyUsage to be present in the certificate
     * @return boolean
     */
    private Boolean hasKU(X509Certificate cert, List<CertificateUtil.KeyUsage> usage){
        Set<CertificateUtil.KeyUsage> certUsages = CertificateUtil.readKeyUsage(cert);
        return usage.stream().allMatch(u -> certUsages.contains(u));
    }

    /**
     * Check if the certificate has all the extended keyUsage
     * @param cert
     * @param usages list of extendedKeyUsage to be present in the certificate
     * @return boolean
     */
    private Boolean hasEKU(X509Certificate cert, ExtendedKeyUsage usages) {
        return Arrays.asList(usages.getKeyPurposeIDs()).stream()
                .allMatch(oid-> {
                    try {
                        return cert.getExtendedKeyUsage().contains(oid.getID());
                    }catch(Exception e){
                        return false;
                    }
                });
    }




}
