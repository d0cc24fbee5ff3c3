/*
 * Stand-in for the maker's commons library (com.ixlalor.certeurope.commons.certificate): downloads a CRL over
 * HTTP(S) for CertificateUtil.downloadCRL.
 */
package com.ixlalor.certeurope.commons.certificate;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ExtWebStrategy {

    public byte[] download(String url, int timeout) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
