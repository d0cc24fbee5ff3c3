/*
 * Turns a signature image and a text template into one picture by stamping the resolved text onto
 * the image with the ImageMagick convert command through im4java. The public entry points write
 * the caller's image bytes to a temporary file and create a second temporary file for the output.
 * They fill the certificate and time variables in the text through SignatureTextVariableHelper,
 * run convert from the first file to the second, and read the result back into memory. Both
 * temporary files are deleted before returning, so only the in-memory stream survives. The shared
 * ConvertCmd is built once after Spring injects the install path.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.signature.view.image;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.PDFSignatureVisualisationParameters;
import com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions.SignatureVisualisationException;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.signature.view.text.SignatureTextVariableHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.im4java.core.ConvertCmd;
import org.im4java.core.IM4JavaException;
import org.im4java.core.IMOperation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;

@Component
public class SignatureImageHelper {

    /**
     * Non-static, so each bean instance has its own logger; behaviour is the same as a static one.
     */
    private Logger logger = LoggerFactory.getLogger(SignatureImageHelper.class);

    /**
     * Created in initialisation and reused by every call; it stays null if the bean is built
     * outside Spring, because the post-construct hook never runs.
     */
    private ConvertCmd cmd;

    /**
     * The empty default means no search path is set, and im4java then finds the convert executable
     * on its usual lookup path.
     */
    @Value("${signatureImageHelper.imageMagickInstallPath:}")
    public String imageMagickInstallPath;


    @PostConstruct
    private void initialisation() {
        cmd = new ConvertCmd();
        if (StringUtils.hasText(imageMagickInstallPath)) {
            cmd.setSearchPath(imageMagickInstallPath);
        }
    }

    /**
     * Any failure along the way, whether I/O, ImageMagick or text substitution, is logged and
     * wrapped in SignatureVisualisationException. The returned stream is built from a byte array,
     * so it stays readable after the finally block deletes the files.
     */
    public InputStream getSignatureImageWithText(PDFSignatureVisualisationParameters parameters, X509Certificate signerCertificate) throws SignatureVisualisationException {
        File signatureImageFile = null;
        File signatureImageWithTextFile = null;
        try {
            // If this throws, both file variables are still null; FileUtils.deleteQuietly accepts
            // null, so the finally block stays harmless.
            signatureImageFile = copyContentToFile(parameters.getSignatureImageContent());

            // The ".jpg" ending makes convert write JPEG output, which is why quality is set
            // later.
            signatureImageWithTextFile = getTempFile("signatureImageWithText", ".image.jpg");

            buildSignatureImageWithText(signatureImageFile, signatureImageWithTextFile,
                    replaceVariableInSignatureText(parameters.getSignatureText(), signerCertificate), parameters.getSignatureImageTextProperties());

            // The whole output image is read into memory before the file is removed.
            return new ByteArrayInputStream(FileUtils.readFileToByteArray(signatureImageWithTextFile));
        } catch (Exception e) {
            logger.error("getSignatureImageWithText : ", e);
            throw new SignatureVisualisationException(e);
        } finally {
            FileUtils.deleteQuietly(signatureImageFile);
            FileUtils.deleteQuietly(signatureImageWithTextFile);
        }
    }

    /**
     * Runs the same steps as getSignatureImageWithText and also returns an in-memory stream, not a
     * file.
     */
    public InputStream getSignatureImageWithTextAsFile(PDFSignatureVisualisationParameters parameters, X509Certificate signerCertificate) throws SignatureVisualisationException {
        File signatureImageFile = null;
        File signatureImageWithTextFile = null;
        try {

            signatureImageFile = copyContentToFile(parameters.getSignatureImageContent());

            signatureImageWithTextFile = getTempFile("signatureImageWithText", ".image.jpg");

            buildSignatureImageWithText(signatureImageFile, signatureImageWithTextFile,
                    replaceVariableInSignatureText(parameters.getSignatureText(), signerCertificate), parameters.getSignatureImageTextProperties());

            return new ByteArrayInputStream(FileUtils.readFileToByteArray(signatureImageWithTextFile));
        } catch (Exception e) {
            logger.error("getSignatureImageWithText : ", e);
            throw new SignatureVisualisationException(e);
        } finally {
            FileUtils.deleteQuietly(signatureImageFile);
            FileUtils.deleteQuietly(signatureImageWithTextFile);
        }
    }

    /**
     * The caller owns the returned file and must delete it. The stream is closed before the path
     * is returned, so the bytes are complete when another process opens the file.
     */
    public File copyContentToFile(byte[] content) throws IOException {
        File signatureImageFile = getTempFile("signatureImage", ".image");

        FileOutputStream signatureImageFileOutputStream = new FileOutputStream(signatureImageFile);

        StreamUtils.copy(content, signatureImageFileOutputStream);
        IOUtils.closeQuietly(signatureImageFileOutputStream);
        return signatureImageFile;
    }

    private File getTempFile(String prefix, String suffix) throws IOException {
        return File.createTempFile(prefix, suffix);
    }

    private String replaceVariableInSignatureText(String signatureTextWithVariable, X509Certificate signerCertificate) {
        return SignatureTextVariableHelper.buildSignatureText(Optional.ofNullable(signatureTextWithVariable), Optional.ofNullable(signerCertificate));
    }

    /**
     * Argument order matters. The first addImage is the input placeholder, the text settings come
     * before annotate so they apply to it, and the last addImage is the output placeholder.
     * cmd.run fills the two placeholders in that order with the two paths.
     */
    private void buildSignatureImageWithText(File signatureImageFile, File signatureImageWithTextFile, String signatureText, SignatureImageTextProperties signatureImageTextProperties) throws InterruptedException, IOException, IM4JavaException {
        IMOperation op = new IMOperation();
        op.addImage();
        op.font("Arial");
        if (signatureImageTextProperties.getSignatureTextColor() != null) {
            // Only the low 24 bits are kept and printed as six hex digits; for example 0x12FF8000
            // becomes "#FF8000", and any alpha byte is dropped.
            op.fill(String.format("#%06X", (0xFFFFFF & signatureImageTextProperties.getSignatureTextColor())));
        }
        // A size of zero or less sets no point size, so ImageMagick's default applies.
        if (signatureImageTextProperties.getSignatureTextFontSize().intValue() > 0) {
            op.pointsize(signatureImageTextProperties.getSignatureTextFontSize().intValue());
        }
        // Replaces the "Arial" set above, because the later font option is the one in force for
        // annotate.
        op.font(signatureImageTextProperties.getFontValueForIM());

        op.gravity("NorthWest");

        op.quality(100D);

        // With NorthWest gravity and zero offsets and rotation, the text starts at the top-left
        // corner of the image.
        op.annotate(0, 0, 0, 0, signatureText);

        op.addImage();
        cmd.run(op, signatureImageFile.getAbsolutePath(), signatureImageWithTextFile.getAbsolutePath());
    }
}
