/*
 * Signs a two-page PDF as an enveloped PAdES baseline B signature whose visible field is built
 * from a generated 200x60 PNG placed at (50,100) on page 2, then reopens the signed bytes with
 * PDFBox and checks the result. The widget helper checks the annotation layout and returns the
 * field rectangle. Before that, it hands the normal appearance stream to appearance, which walks
 * that stream and every nested form recursively. All the drawn strings, font names and image sizes
 * are appended to one caller-owned StringBuilder that the assertions search. Each signing test
 * also verifies the signature.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.PDFFont;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.SignaturePackagingType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.SignatureType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.Document;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.PDFSignatureTextLineParameters;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.PDFSignatureVisualisationParameters;
import com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions.UnknownGlyphInFontException;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.signature.view.image.SignatureImageTextProperties;
import com.ixlalor.certeurope.commons.data.enumeration.FontFamily;
import com.ixlalor.certeurope.commons.data.enumeration.FontStyle;

import eu.europa.esig.dss.enumerations.Indication;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.pdfbox.contentstream.PDContentStream;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.junit.jupiter.api.Test;

class VisibleSignatureTest extends EngineTestBase {

    @Test
    void drawsTheImageInTheRequestedRectangleOfTheRequestedPage() throws Exception {
        Document signed = sign(visualisation(png()).build());

        // The rectangle follows from the position and the image size: x 50 plus width 200 gives
        // 250, and y 100 plus height 60 gives 160.
        assertEquals("[50.0,100.0,250.0,160.0]", widget(signed, new StringBuilder()));
        // A visible field must not break the signature, so the first verification result has to
        // pass fully.
        assertValid(signed);
    }

    @Test
    void writesTextLinesInAStandardFontWithTheCertificateVariables() throws Exception {
        Document signed = sign(visualisation(png()).lines(List.of(
                line("Signed by $signer_name", PDFFont.Helvetica_Bold), line("Paris", PDFFont.Helvetica))).build());

        // Collects everything the appearance draws, nested forms included, so the checks below can
        // search one string.
        StringBuilder drawn = new StringBuilder();
        String rectangle = widget(signed, drawn);
        // the field holds the image at its size and, right of it, the text block
        assertTrue(rectangle.startsWith("[50.0,100.0,") && rectangle.endsWith(",160.0]")
                && Float.parseFloat(rectangle.split(",")[2]) > 250, rectangle);
        // The cm scan in appearance records the image at 200.0x60.0, its pixel size, so adding
        // text lines beside it does not scale it.
        assertTrue(drawn.toString().contains(" image 200.0x60.0"), drawn.toString());
        // The $signer_name variable must be replaced by the certificate's common name before the
        // text is written.
        assertTrue(drawn.toString().contains("Signed by " + SIGNER_CN), drawn.toString());
        // The Helvetica_Bold line must bring in the standard bold Helvetica font resource.
        assertTrue(drawn.toString().contains("Helvetica-Bold"), drawn.toString());
        assertValid(signed);
    }

    @Test
    void drawsTheSignatureTextWithTheCertificateVariablesOnTheImage() throws Exception {
        // Snapshot of the temporary image files taken before signing, so the comparison after
        // signing shows that none were left behind.
        Set<String> imageFiles = temporaryImageFiles();
        // The text uses two variables, one of them with a date pattern, and is drawn in Arimo Bold
        // 14 at 0x000080 onto the image itself. That is why the rectangle below stays the image's
        // 200x60.
        Document signed = sign(visualisation(png()).signatureText("$signer_name\n$signing_time[dd/MM/yyyy]")
                .signatureImageTextProperties(SignatureImageTextProperties.newBuilder().fontFamily(FontFamily.Arimo)
                        .fontStyle(FontStyle.Bold).signatureTextFontSize(14F).signatureTextColor(0x000080).build()).build());

        assertEquals("[50.0,100.0,250.0,160.0]", widget(signed, new StringBuilder()));
        assertValid(signed);
        // the image files made for ImageMagick are gone
        assertEquals(imageFiles, temporaryImageFiles());
    }

    @Test
    void failsOnAGlyphTheFontLacks() {
        // Cyrillic text cannot be written in the standard Helvetica font, and CJK text cannot be
        // written in Arimo. Each case must fail with the engine's own exception rather than
        // produce a signed document.
        assertThrows(UnknownGlyphInFontException.class,
                () -> sign(visualisation(png()).lines(List.of(line("Подпись", PDFFont.Helvetica))).build()));
        assertThrows(UnknownGlyphInFontException.class,
                () -> sign(visualisation(png()).lines(List.of(line("署名", PDFFont.Arimo))).build()));
    }

    private Document sign(PDFSignatureVisualisationParameters visualisation) throws IOException {
        // The document built by pdf(2) must have a second page, since the visualisation targets
        // page 2. Only the visualisation differs between the tests.
        return signatureService.signDocument(request(SignatureType.PAdES_BASELINE_B, SignaturePackagingType.ENVELOPED, "contract.pdf", pdf(2))
                .pdfSignatureVisualisationParameters(visualisation).build());
    }

    private static PDFSignatureVisualisationParameters.Builder visualisation(byte[] image) {
        // The signature page is 1-based: page 2 here is index 1 in widget.
        return PDFSignatureVisualisationParameters.newBuilder().signatureImageContent(image)
                .signaturePage(2).signaturePosX(50).signaturePosY(100).signerName(SIGNER_CN).signatureReason("Contract");
    }

    private static PDFSignatureTextLineParameters line(String text, PDFFont font) {
        // Every text line is 9pt in 0x000080, so the tests vary only the content and the font.
        return new PDFSignatureTextLineParameters().textLineContent(text).textLineFont(font).textLineFontSize(9F).textLineColor(0x000080);
    }

    private static byte[] png() throws IOException {
        // RGB image of 200x60 pixels. This size sets the expected widget rectangle and the image
        // size that appearance records.
        BufferedImage image = new BufferedImage(200, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0xDDEEFF));
        graphics.fillRect(0, 0, 200, 60);
        graphics.setColor(Color.BLUE);
        graphics.drawLine(10, 50, 190, 10);
        // The graphics context is released before encoding, so all the drawing is in the image
        // when it is written.
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes to PNG in memory. The bytes go straight into signatureImageContent, and no file
        // is written.
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Set<String> temporaryImageFiles() {
        // Only names starting with signatureImage in the JVM temporary directory are counted, so
        // unrelated temporary files do not affect the comparison.
        return Set.of(new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("signatureImage")));
    }

    private void assertValid(Document signed) {
        // Only the first verification entry is checked, which fits a document signed once.
        assertEquals(Indication.TOTAL_PASSED, verify(signed).getSignatureVerificationInfoList().get(0).getIndication());
    }

    /** The rectangle of the only widget, on page 2 (none on page 1); adds what its appearance draws to drawn. */
    private static String widget(Document signed, StringBuilder drawn) throws IOException {
        try (PDDocument document = PDDocument.load(signed.getContent())) {
            // Index 0 is page 1, which must carry no annotation.
            assertTrue(document.getPage(0).getAnnotations().isEmpty());
            List<PDAnnotation> annotations = document.getPage(1).getAnnotations();
            assertEquals(1, annotations.size());
            // The single annotation on page 2 must be the signature widget. Any other annotation
            // type fails the cast.
            PDAnnotationWidget widget = (PDAnnotationWidget) annotations.get(0);
            // The appearance is read while the PDDocument is still open, because
            // try-with-resources closes it on return.
            appearance(widget.getNormalAppearanceStream(), drawn);
            // PDRectangle prints as [llx,lly,urx,ury], which is the form the tests compare.
            return widget.getRectangle().toString();
        }
    }

    /** The strings drawn by a content stream and its forms, the names of their fonts and the images' drawn sizes. */
    private static void appearance(PDContentStream stream, StringBuilder drawn) throws IOException {
        PDFStreamParser parser = new PDFStreamParser(stream);
        parser.parse();
        // Every string operand is appended with no separator, in stream order. A line such as
        // "Signed by X" therefore stays searchable as a single run.
        parser.getTokens().stream().filter(COSString.class::isInstance).forEach(s -> drawn.append(((COSString) s).getString()));
        PDResources resources = stream.getResources();
        List<Object> tokens = parser.getTokens();
        // The loop starts at 6 because it reads the operand six tokens before cm, and stops one
        // short of the end because it reads the token after cm.
        for (int i = 6; i < tokens.size() - 1; i++) {
            // "width 0 0 height x y cm /Image Do"
            if (tokens.get(i) instanceof Operator && "cm".equals(((Operator) tokens.get(i)).getName())
                    && tokens.get(i + 1) instanceof COSName && resources.isImageXObject((COSName) tokens.get(i + 1))) {
                // Of the six cm operands a b c d e f, a and d are the horizontal and vertical
                // scales. For "200 0 0 60 50 100 cm", a is 200 and d is 60, which appends " image
                // 200.0x60.0".
                drawn.append(" image ").append(((COSNumber) tokens.get(i - 6)).floatValue()).append('x')
                        .append(((COSNumber) tokens.get(i - 3)).floatValue());
            }
        }
        // Font names are appended with a leading space, so a check such as "Helvetica-Bold"
        // matches the resource font's name.
        for (COSName name : resources.getFontNames()) {
            drawn.append(' ').append(resources.getFont(name).getName());
        }
        // Only form XObjects are walked recursively with the same builder. Image XObjects are not
        // walked, because their size is taken from the cm scan.
        for (COSName name : resources.getXObjectNames()) {
            if (resources.getXObject(name) instanceof PDFormXObject) {
                appearance((PDFormXObject) resources.getXObject(name), drawn);
            }
        }
    }
}
