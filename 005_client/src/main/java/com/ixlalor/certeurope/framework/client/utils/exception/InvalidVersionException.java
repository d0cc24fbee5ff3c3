/*
 * Unchecked exception that carries a download URL and a version string besides its message, both
 * set once at construction and read back through getters.
 */
package com.ixlalor.certeurope.framework.client.utils.exception;

public class InvalidVersionException extends RuntimeException {

    private static final long serialVersionUID = -2334421918192594865L;

    private final String validVersion;

    private final String downloadUrl;

    /**
     * The third argument becomes the exception message rather than a stored field.
     */
    public InvalidVersionException(final String downloadUrl, final String validVersion, final String messageKey) {
        super(messageKey);
        this.downloadUrl = downloadUrl;
        this.validVersion = validVersion;
    }

    public String getValidVersion() {
        return validVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

}
