package com.ixlalor.certeurope.trustedkeymanager.util.zip;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class FileUtil {

    /**
     * @param file the file to be written
     * @return the file itself when it does not exist yet, else the first free "name (n).ext" beside it
     */
    public static File renameIfExists(File file) {
        String baseName = FilenameUtils.getBaseName(file.getName());
        String extension = FilenameUtils.getExtension(file.getName());
        File renamed = file;
        for (int i = 1; renamed.exists(); i++) {
            renamed = new File(file.getParentFile(),
                    baseName + " (" + i + ")" + (extension.isEmpty() ? "" : "." + extension));
        }
        return renamed;
    }
}
