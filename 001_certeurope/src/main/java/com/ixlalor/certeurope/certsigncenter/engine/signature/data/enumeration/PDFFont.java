package com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration;

import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Enumeration containing the different fonts a user can use in their PDFS to display their signatures.
 * The standard fonts are PDFBox's standard 14 fonts; the archived Arimo fonts are embedded from the Debian package
 * fonts-croscore; Handwriting and Rubik have no Debian package and use the nearest standard font.
 */
public enum PDFFont {
    /**
     * Each constant sets exactly one of fontFile or pDType1Font. Standard fonts give a PDType1Font
     * and no file, and Arimo fonts give a file and no PDType1Font. The int value is separate from
     * ordinal(), so always identify fonts with getValue().
     */
    Helvetica(0, null, PDType1Font.HELVETICA),
    Helvetica_Bold(1, null, PDType1Font.HELVETICA_BOLD),
    Helvetica_Oblique(2, null, PDType1Font.HELVETICA_OBLIQUE),
    Helvetica_Bold_Oblique(3, null, PDType1Font.HELVETICA_BOLD_OBLIQUE),

    Courier(4, null, PDType1Font.COURIER),
    Courier_Bold(5, null, PDType1Font.COURIER_BOLD),
    Courier_Italic(6, null, PDType1Font.COURIER_OBLIQUE),
    Courier_Bold_Italic(7, null, PDType1Font.COURIER_BOLD_OBLIQUE),

    Times_roman(8, null, PDType1Font.TIMES_ROMAN),
    Times_Bold(9, null, PDType1Font.TIMES_BOLD),

    Times_Italic(10, null, PDType1Font.TIMES_ITALIC),
    Times_Bold_Italic(11, null, PDType1Font.TIMES_BOLD_ITALIC),
    /**
     * Handwriting has no font file of its own and is drawn with Times Italic. Values 12 and 13 are
     * not used by any constant.
     */
    Handwriting_Regular(14, null, PDType1Font.TIMES_ITALIC),
    Handwriting_Callig(15, null, PDType1Font.TIMES_ITALIC),

    Helvetica_not_archived(16, null, PDType1Font.HELVETICA),
    Helvetica_Bold_not_archived(17, null, PDType1Font.HELVETICA_BOLD),
    Helvetica_Oblique_not_archived(18, null, PDType1Font.HELVETICA_OBLIQUE),
    Helvetica_Bold_Oblique_not_archived(19, null, PDType1Font.HELVETICA_BOLD_OBLIQUE),

    Courier_not_archived(26, null, PDType1Font.COURIER),
    Courier_Bold_not_archived(27, null, PDType1Font.COURIER_BOLD),
    Courier_Oblique_not_archived(28, null, PDType1Font.COURIER_OBLIQUE),
    Courier_Bold_Oblique_not_archived(29, null, PDType1Font.COURIER_BOLD_OBLIQUE),

    Times_roman_not_archived(30, null, PDType1Font.TIMES_ROMAN),
    Times_Bold_not_archived(31, null, PDType1Font.TIMES_BOLD),
    Times_Italic_not_archived(32, null, PDType1Font.TIMES_ITALIC),
    Times_Bold_Italic_not_archived(33, null, PDType1Font.TIMES_BOLD_ITALIC),
    /**
     * These are declared after value 33, so declaration order and ordinal() do not follow value
     * order.
     */
    Rubik_Bold(20, null, PDType1Font.HELVETICA_BOLD),
    Rubik_Light(21, null, PDType1Font.HELVETICA),
    /**
     * This is an absolute path on the host. The file must exist there when the font is loaded.
     */
    Arimo(22, "/usr/share/fonts/truetype/croscore/Arimo-Regular.ttf", null),
    Arimo_Bold(23, "/usr/share/fonts/truetype/croscore/Arimo-Bold.ttf", null),
    Arimo_Italic(24, "/usr/share/fonts/truetype/croscore/Arimo-Italic.ttf", null),
    Arimo_Bold_Italic(25, "/usr/share/fonts/truetype/croscore/Arimo-BoldItalic.ttf", null);

    private int value;
    private String fontFile;
    private PDType1Font pDType1Font;

    PDFFont(int value, String fontFile, PDType1Font pDType1Font) {
        this.value = value;
        this.fontFile = fontFile;
        this.pDType1Font = pDType1Font;
    }

    /**
     * @return the int value of the font.
     */
    public int getValue() {
        return value;
    }

    /**
     * Return the file of the archived (embedded) font.
     *
     * @return the archived font file.
     */
    public String getFontFile() {
        // @return null for every constant except the Arimo fonts.
        return fontFile;
    }

    /**
     * Return the non-archived PDType1Font.
     *
     * @return the non-archived font.
     */
    public PDType1Font getPDType1Font() {
        // @return null for the Arimo fonts, which have only a font file.
        return pDType1Font;
    }
}
