/*
 * Loads a keystore from the classpath or the filesystem, chosen by a "classpath:" prefix on the
 * path. Classpath resources are read as JKS with the given password, and other paths are passed to
 * KeyStoreUtil.buildKeyStoreFromFile.
 */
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
        KeyStore keyStore;
        // keystorePath must be non-null. For example, "classpath:certs/ca.jks" has its
        // 10-character prefix stripped and "certs/ca.jks" is resolved through ClassPathResource,
        // while "/etc/ca.jks" is treated as a file path.
        if (keystorePath.startsWith("classpath:")) {
            LOGGER.info("Loading keyStore {} from classpath", keystorePath);
            final InputStream keystoreInputStream = new ClassPathResource(keystorePath.substring("classpath:".length()))
                    .getInputStream();
            // In this branch the keystore type is always JKS, whatever the resource actually
            // contains.
            keyStore = KeyStore.getInstance("JKS");
            keyStore.load(keystoreInputStream, keystorePassword.toCharArray());
        } else {
            LOGGER.info("Loading keyStore {} from file", keystorePath);
            keyStore = KeyStoreUtil.buildKeyStoreFromFile(new File(keystorePath), keystorePassword);
        }
        return keyStore;
    }

}
