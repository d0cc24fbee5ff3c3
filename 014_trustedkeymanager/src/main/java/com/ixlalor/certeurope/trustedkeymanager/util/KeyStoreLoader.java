package com.ixlalor.certeurope.trustedkeymanager.util;

import com.ixlalor.certeurope.framework.client.utils.KeyStoreUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

public class KeyStoreLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(KeyStoreLoader.class);

    public static KeyStore load(final String keystorePath, final String keystorePassword) throws IOException,
            KeyStoreException, CertificateException, NoSuchAlgorithmException {
        KeyStore caKeyStore;
        if (keystorePath.startsWith("classpath:")) {
            LOGGER.info("Loading keyStore {} from classpath", keystorePath);
            final InputStream keystoreInputStream = new ClassPathResource(keystorePath.substring("classpath:".length()))
                    .getInputStream();
            caKeyStore = KeyStore.getInstance("JKS");
            caKeyStore.load(keystoreInputStream, keystorePassword.toCharArray());
        } else {
            LOGGER.info("Loading keyStore {} from file", keystorePath);
            caKeyStore = KeyStoreUtil.buildKeyStoreFromFile(new File(keystorePath), keystorePassword);
        }
        return caKeyStore;
    }

}
