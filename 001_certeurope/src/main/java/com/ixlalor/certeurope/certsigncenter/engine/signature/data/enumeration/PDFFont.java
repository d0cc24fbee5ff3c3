package com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration;

import org.apache.pdfbox.pdmodel.font.PDFLocalFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Enumeration containing the different fonts a user can use in their PDFS to display their signatures.
 */
public enum PDFFont {
    Helvetica(0, PDFLocalFont.Helvetica, PDType1Font.HELVETICA),
    Helvetica_Bold(1, PDFLocalFont.Helvetica_Bold, PDType1Font.HELVETICA_BOLD),
    Helvetica_Oblique(2, PDFLocalFont.Helvetica_Oblique, PDType1Font.HELVETICA_OBLIQUE),
    Helvetica_Bold_Oblique(3, PDFLocalFont.Helvetica_Bold_Oblique, PDType1Font.HELVETICA_BOLD_OBLIQUE),

    Courier(4, PDFLocalFont.Courier, PDType1Font.COURIER),
    Courier_Bold(5, PDFLocalFont.Courier_Bold, PDType1Font.COURIER_BOLD),
    Courier_Italic(6, PDFLocalFont.Courier_Italic, PDType1Font.COURIER_OBLIQUE),
    Courier_Bold_Italic(7, PDFLocalFont.Courier_Bold_Italic, PDType1Font.COURIER_BOLD_OBLIQUE),

    Times_roman(8, PDFLocalFont.Times_roman, PDType1Font.TIMES_ROMAN),
    Times_Bold(9, PDFLocalFont.Times_Bold, PDType1Font.TIMES_BOLD),

    Times_Italic(10, PDFLocalFont.Times_Italic, PDType1Font.TIMES_ITALIC),
    Times_Bold_Italic(11, PDFLocalFont.Times_Bold_Italic, PDType1Font.TIMES_BOLD_ITALIC),
    Handwriting_Regular(14, PDFLocalFont.Handwriting_Regular, null),
    Handwriting_Callig(15, PDFLocalFont.Handwriting_Callig, null),

    Helvetica_not_archived(16, null, PDType1Font.HELVETICA),
    Helvetica_Bold_not_archived(17, null, PDType1Font.HELVETICA_BOLD),
    Helvetica_Oblique_not_archived(18, null, PDType1Font.HELVETICA_OBLIQUE),
    Helvetica_Bold_Oblique_not_archived(19, null, PDType1Font.HELVETICA_BOLD_OBLIQUE),

    Courier_not_archived(16, null, PDType1Font.COURIER),
    Courier_Bold_not_archived(16, null, PDType1Font.COURIER_BOLD),
    Courier_Oblique_not_archived(16, null, PDType1Font.COURIER_OBLIQUE),
    Courier_Bold_Oblique_not_archived(16, null, PDType1Font.COURIER_BOLD_OBLIQUE),

    Times_roman_not_archived(16, null, PDType1Font.TIMES_ROMAN),
    Times_Bold_not_archived(16, null, PDType1Font.TIMES_BOLD),
    Times_Italic_not_archived(16, null, PDType1Font.TIMES_ITALIC),
    Times_Bold_Italic_not_archived(16, null, PDType1Font.TIMES_BOLD_ITALIC),
    Rubik_Bold(20, PDFLocalFont.Rubik_Bold, null),
    Rubik_Light(21, PDFLocalFont.Rubik_Light, null),
    Arimo(22, PDFLocalFont.Arimo, null),
    Arimo_Bold(23, PDFLocalFont.Arimo_Bold, null),
    Arimo_Italic(24, PDFLocalFont.Arimo_Italic, null),
    Arimo_Bold_Italic(25, PDFLocalFont.Arimo_Bold_Italic, null);

    private int value;
    private PDFLocalFont pdfLocalFont;
    private PDType1Font pDType1Font;

    PDFFont(int value, PDFLocalFont pdfLocalFont, PDType1Font pDType1Font) {
        this.value = value;
        this.pdfLocalFont = pdfLocalFont;
        this.pDType1Font = pDType1Font;
    }

    /**
     * @return the int value of the font.
     */
    public int getValue() {
        return value;
    }

    /**
     * Return the archived Local Font.
     *
     * @return the archived font.
     */
    public PDFLocalFont getPDFLocalFont() {
        return pdfLocalFont;
    }

    /**
     * Return the non-archived PDType1Font.
     *
     * @return the non-archived font.
     */
    public PDType1Font getPDType1Font() {
        return pDType1Font;
    }
}
