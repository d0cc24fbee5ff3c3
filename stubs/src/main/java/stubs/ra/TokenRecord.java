/*
 * Stand-in for the vendor's registration authority (RA) server: what the RA knows of one token (card), keyed by its
 * serial: identity, status, OTP contact, admin secret, pending OTP, renewal state and the token / renew requests.
 */
package stubs.ra;

import java.security.cert.X509Certificate;
import java.util.Map;

public class TokenRecord {

    final String serial;
    final String uuid;
    final String soPinHex;
    String status;
    String contact;

    /** The OTP waiting for authorization, when it was made, and how many wrong tries were made on it. */
    String otp;
    long otpCreated;
    int otpTries;

    /** RENEWABLE, RENEW_TO_SIGN, RENEWED, CERT_REVOKED... */
    String renewable;

    /** The token's certificate: from the card script, or as first shown by a client over TLS. */
    X509Certificate certificate;

    /** The request the token was issued for, and the renew request (null until one is posted). */
    final String tokenRequestId;
    Map<String, Object> holderInfo;
    Map<String, Object> companyInfo;
    String renewRequestId;
    String renewRequestStatus;
    Map<String, Object> renewHolderInfo;
    Map<String, Object> renewCompanyInfo;

    TokenRecord(String serial, String uuid, String status, String contact, String soPinHex, String renewable,
            String tokenRequestId) {
        this.serial = serial;
        this.uuid = uuid;
        this.status = status;
        this.contact = contact;
        this.soPinHex = soPinHex;
        this.renewable = renewable;
        this.tokenRequestId = tokenRequestId;
    }

    String contactType() {
        return contact != null && contact.contains("@") ? "email" : "phone";
    }
}
