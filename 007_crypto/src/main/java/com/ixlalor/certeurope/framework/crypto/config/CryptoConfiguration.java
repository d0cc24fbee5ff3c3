/*
 * Spring configuration that registers the DN utilities, the X.509 utilities and the
 * request-parameter hasher as singleton beans, so other components get these helpers by injection.
 */
package com.ixlalor.certeurope.framework.crypto.config;

import com.ixlalor.certeurope.framework.crypto.hash.RequestParametersHasher;
import com.ixlalor.certeurope.framework.crypto.hash.impl.RequestParametersHasherImpl;
import com.ixlalor.certeurope.framework.crypto.x509.DnUtils;
import com.ixlalor.certeurope.framework.crypto.x509.X509Utils;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CryptoConfiguration {

    @Bean
    public DnUtils dnUtils() {
        return new DnUtils();
    }

    @Bean
    public X509Utils x509Utils() {
        return new X509Utils();
    }

    /**
     * The bean is declared as the interface type, so injection points depend only on the hashing
     * contract and not on the implementation.
     */
    @Bean
    public RequestParametersHasher requestParametersHasher() {
        return new RequestParametersHasherImpl();
    }
}
