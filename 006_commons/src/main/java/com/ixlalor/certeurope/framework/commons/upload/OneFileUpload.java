package com.ixlalor.certeurope.framework.commons.upload;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

public class OneFileUpload extends ServletRequestContext {

    /**
     * The request for which the context is being provided.
     */
    private final HttpServletRequest request;

    /**
     * Construct a context for this request.
     *
     * @param request The request to which this context applies.
     */
    public OneFileUpload(HttpServletRequest request) {
        super(request);
        this.request = request;
    }

    public int getFileLength() throws FileUploadException {
        final String contentLength = request.getHeader("Content-length");
        if (null == contentLength) {
            throw new FileUploadException("Content-length header is not present.");
        }
        try {
            return Integer.parseInt(contentLength);
        } catch (NumberFormatException exception) {
            throw new FileUploadException("Content-length header is malformed ", exception);
        }
    }

    /**
     * Reads the file name from the Content-disposition header.
     *
     * @throws FileUploadException
     */
    public String getFileName() throws FileUploadException {
        final String contentDisposition = request.getHeader("Content-disposition");
        try {
            final Map<String, String> parsedDisposition = HeaderTools.decodeHeader(contentDisposition);
            return parsedDisposition.get("filename");
        } catch (Exception exception) {
            throw new FileUploadException("Bad filename", exception);
        }
    }
}
