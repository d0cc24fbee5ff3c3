/*
 * Maps a signature type to the packaging modes it accepts, as a fresh mutable list built on each
 * call. ASiC types allow detached only, CAdES allows enveloping and detached, and XAdES allows
 * enveloped, enveloping and detached, in that order. Any other type yields an empty list instead
 * of an error.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.helpers;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.SignaturePackagingType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.SignatureType;

import java.util.ArrayList;
import java.util.List;

/**
 * Signature helper. Each signature type permits a set of signature packaging modes.
 */
public class SignatureHelper {

    /** Get signaturePackagingTypes available from signatureType */
    public static List<SignaturePackagingType> getSignaturePackagingTypePossible(SignatureType signatureType) {
        List<SignaturePackagingType> signaturePackagingTypeList = new ArrayList<SignaturePackagingType>();
        // A null signatureType throws NullPointerException here, because switching on an enum
        // dereferences it.
        switch (signatureType) {
        case ASiC_S_BASELINE_B:
        case ASiC_S_BASELINE_T:
        case ASiC_S_BASELINE_LT:
        case ASiC_S_BASELINE_LTA:
        case ASiC_E_BASELINE_B:
        case ASiC_E_BASELINE_T:
        case ASiC_E_BASELINE_LT:
        case ASiC_E_BASELINE_LTA:
            signaturePackagingTypeList.add(SignaturePackagingType.DETACHED);
            break;
        case CAdES_BASELINE_B:
        case CAdES_BASELINE_T:
        case CAdES_BASELINE_LT:
        case CAdES_BASELINE_LTA:
            signaturePackagingTypeList.add(SignaturePackagingType.ENVELOPING);
            signaturePackagingTypeList.add(SignaturePackagingType.DETACHED);
            break;
        case XAdES_BASELINE_B:
        case XAdES_BASELINE_T:
        case XAdES_BASELINE_LT:
        case XAdES_BASELINE_LTA:
            signaturePackagingTypeList.add(SignaturePackagingType.ENVELOPED);
            signaturePackagingTypeList.add(SignaturePackagingType.ENVELOPING);
            signaturePackagingTypeList.add(SignaturePackagingType.DETACHED);
            break;
        // Types not listed above, such as PAdES_BASELINE_B, end here and return the empty list, so
        // callers must treat empty as "no packaging applies" rather than as a failure.
        default:
            break;
        }
        return signaturePackagingTypeList;
    }
}
