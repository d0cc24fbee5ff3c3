/*
 * Creates Commons FileUpload parsers. simple returns a standard ServletFileUpload. progress
 * returns one whose parseRequest reads the whole request body as one file instead of parsing
 * multipart parts. The request is wrapped in OneFileUpload, which supplies the file name and
 * expected length. The body goes into one item from the caller's factory, and the result is an
 * empty list when the copied size differs from that length. On failure or mismatch, the created
 * item is deleted.
 */
package com.ixlalor.certeurope.framework.commons.upload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;

public class ServletFileUploadFactory {

    public static ServletFileUpload simple(final FileItemFactory fileItemFactory) {
        return new ServletFileUpload(fileItemFactory);
    }

    public static ServletFileUpload progress(final FileItemFactory fileItemFactory) {
        // Wrapper that forwards each createItem call unchanged to the caller's factory.
        FileItemFactory factory = new FileItemFactory() {

            @Override
            public FileItem createItem(String fieldName, String contentType, boolean isFormField, String fileName) {
                return fileItemFactory.createItem(fieldName, contentType, isFormField, fileName);
            }
        };
        return new ServletFileUpload(factory) {
            @Override
            public List<FileItem> parseRequest(HttpServletRequest request) throws FileUploadException {
                // Wraps the servlet request so the RequestContext overload below can cast it back
                // and read the file name and length.
                return parseRequest(new OneFileUpload(request));
            }

            /**
             * Reads the whole request body as a single file item.
             *
             * @param ctx The context for the request to be parsed.
             * @return A list holding the single <code>FileItem</code>, or an empty list when the copied size
             *         differs from the Content-length header.
             * @throws FileUploadException
             *             if there are problems reading the request or storing the file.
             */
            public List<FileItem> parseRequest(RequestContext ctx) throws FileUploadException {
                // The cast holds only for contexts built by the overload above; any other
                // RequestContext raises ClassCastException.
                OneFileUpload oneFileUpload = (OneFileUpload) ctx;
                final List<FileItem> items = new ArrayList<FileItem>();
                boolean successful = false;
                OutputStream outputStream = null;
                final FileItemFactory fac = getFileItemFactory();
                InputStream inputStream = null;
                long copied = 0;
                try {
                    inputStream = ctx.getInputStream();
                    final String fileName = oneFileUpload.getFileName();
                    // One item with the fixed field name "file", marked as a file rather than a
                    // form field.
                    final FileItem fileItem=  fac.createItem("file", ctx.getContentType(), false, fileName);
                    // Added before copying so the finally block can delete it if the copy fails.
                    items.add(fileItem);
                    try {
                        outputStream = fileItem.getOutputStream();
                        copied = IOUtils.copy(inputStream, outputStream);
                    } catch(FileUploadBase.FileUploadIOException e) {
                        // FileUploadIOException carries a FileUploadException as its cause;
                        // rethrowing that cause keeps the original upload error type.
                        throw (FileUploadException) e.getCause();
                    } catch(IOException e) {
                        throw new FileUploadBase.IOFileUploadException(e.getMessage(), e);
                    } finally {
                        // Closed before the length check so the item holds all written bytes.
                        IOUtils.closeQuietly(outputStream);
                    }

                    // Example: a fileLength of 1024 with 1000 bytes copied returns an empty list,
                    // and since successful stays false, the finally block deletes the item.
                    if (oneFileUpload.getFileLength() != (int)copied) {
                        return Collections.emptyList();
                    }

                    // Set only on this path, so the finally block keeps the items only when the
                    // copy and length check both pass.
                    successful = true;

                    return items;
                } catch (FileUploadBase.FileUploadIOException e) {
                    throw (FileUploadException) e.getCause();
                } catch (IOException e) {
                    throw new FileUploadException(e.getMessage(), e);
                } finally {
                    if(inputStream != null) {
                        IOUtils.closeQuietly(inputStream);
                    }
                    if (!successful) {
                        for (FileItem fileItem : items) {
                            try {
                                fileItem.delete();
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
            }
        };
    }

}
