/*
 * Carries the outcome of a signature verification as a serializable list with one details entry
 * per verified signature. The list starts null and must be supplied through the setter before any
 * entry can be appended.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.data.response;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.SignatureVerificationInfo;

import java.io.Serializable;
import java.util.List;

/**
 * @description
 *              <p>
 *              signature verification/validation response object
 *              </p>
 *              <p>
 *              holds the details of each verified signature
 *              </p>
 */
public class SignatureVerificationResponse implements Serializable {

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 5077447071662589037L;

    /**
     * Stays null until the setter is called, since no default list is created.
     */
    private List<SignatureVerificationInfo> signatureVerificationInfoList;

    public List<SignatureVerificationInfo> getSignatureVerificationInfoList() {
        return signatureVerificationInfoList;
    }

    public void setSignatureVerificationInfoList(List<SignatureVerificationInfo> signatureVerificationInfoList) {
        this.signatureVerificationInfoList = signatureVerificationInfoList;
    }

    /**
     * If the list was never set, the entry is dropped without any error; appending also needs a
     * list that accepts additions.
     */
    public void addSignatureVerificationInfo(SignatureVerificationInfo signatureVerificationInfo) {

        if (signatureVerificationInfoList != null) {
            signatureVerificationInfoList.add(signatureVerificationInfo);
        }
    }

}
