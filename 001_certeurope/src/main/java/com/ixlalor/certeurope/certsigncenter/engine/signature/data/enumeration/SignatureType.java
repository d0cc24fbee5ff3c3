package com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration;

/**
 * Enumeration of the signature types the engine creates. {@link #toString()} gives the name of the EU DSS
 * signature level (ASiC containers hold CAdES signatures).
 */
public enum SignatureType {
    CAdES_BASELINE_B("CAdES-BASELINE-B"),
    CAdES_BASELINE_T("CAdES-BASELINE-T"),
    CAdES_BASELINE_LT("CAdES-BASELINE-LT"),
    CAdES_BASELINE_LTA("CAdES-BASELINE-LTA"),

    XAdES_BASELINE_B("XAdES-BASELINE-B"),
    XAdES_BASELINE_T("XAdES-BASELINE-T"),
    XAdES_BASELINE_LT("XAdES-BASELINE-LT"),
    XAdES_BASELINE_LTA("XAdES-BASELINE-LTA"),

    PAdES_BASELINE_B("PAdES-BASELINE-B"),
    PAdES_BASELINE_T("PAdES-BASELINE-T"),
    PAdES_BASELINE_LT("PAdES-BASELINE-LT"),
    PAdES_BASELINE_LTA("PAdES-BASELINE-LTA"),

    ASiC_S_BASELINE_B("CAdES-BASELINE-B"),
    ASiC_S_BASELINE_T("CAdES-BASELINE-T"),
    ASiC_S_BASELINE_LT("CAdES-BASELINE-LT"),
    ASiC_S_BASELINE_LTA("CAdES-BASELINE-LTA"),

    ASiC_E_BASELINE_B("CAdES-BASELINE-B"),
    ASiC_E_BASELINE_T("CAdES-BASELINE-T"),
    ASiC_E_BASELINE_LT("CAdES-BASELINE-LT"),
    ASiC_E_BASELINE_LTA("CAdES-BASELINE-LTA");

    private final String signatureLevel;

    SignatureType(String signatureLevel) {
        this.signatureLevel = signatureLevel;
    }

    /**
     * @return the EU DSS signature level name of this signature type.
     */
    @Override
    public String toString() {
        return signatureLevel;
    }
}
