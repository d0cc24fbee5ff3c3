/*
 * Reads the one uploaded item of a multipart request into memory as bytes. The request is parsed
 * with a disk-backed item factory whose temporary storage is the servlet container's temp
 * directory. Exactly one parsed item is accepted, and its stored data is always deleted after
 * reading.
 */
package com.ixlalor.certeurope.framework.commons.upload;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;

public class DocumentUtil {

    private final static String TEMPDIR_ATTRIBUTE = "javax.servlet.context.tempdir";

    private DocumentUtil() {
        // Throwing here also blocks creating an instance through reflection.
        throw new AssertionError();
    }

    public static byte[] extractDocumentInputFromRequest(final ServletContext servletContext,
            final HttpServletRequest request, final String fileName) throws Exception {
        // Create a factory for disk-based file items
        DiskFileItemFactory factory = new DiskFileItemFactory();

        // Configure a repository (to ensure a secure temp location is used)
        File repository = (File) servletContext.getAttribute(TEMPDIR_ATTRIBUTE);
        // Items too large to keep in memory are spooled to files in this directory.
        factory.setRepository(repository);

        // Create a new file upload handler
        ServletFileUpload servletFileUpload = ServletFileUploadFactory.progress(factory);

        // Parse the request
        List<FileItem> itemUploadedList = servletFileUpload.parseRequest(request);
        // Zero items or two or more items are rejected; plain form fields count as items too.
        if (itemUploadedList.size() != 1) {
            throw new IllegalArgumentException("Number of file upload on error");
        } else {
            FileItem fileItem = itemUploadedList.get(0);
            try (InputStream inputStream = fileItem.getInputStream()) {
                return IOUtils.toByteArray(inputStream);
            } finally {
                // The finally block removes any temporary file even when copying the stream fails.
                fileItem.delete();
            }
        }
    }

}
