package com.ixlalor.certeurope.commons.certificate;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Download of a resource over HTTP(S) (or any URL the JDK opens).
 */
public class ExtWebStrategy {

    /**
     * @param url the resource
     * @param timeout connect and read timeout in milliseconds, 0 for none
     * @return the content
     * @throws IOException on a connection error or an HTTP status other than 2xx
     */
    public byte[] download(String url, int timeout) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        if (connection instanceof HttpURLConnection) {
            int status = ((HttpURLConnection) connection).getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " from " + url);
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
