// Stand-in for IAIK PKCS#11 Wrapper's iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate (CKO_CERTIFICATE, CKC_X_509).
package iaik.pkcs.pkcs11.objects;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_CERTIFICATE_TYPE;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_ID;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_ISSUER;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_LABEL;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_PRIVATE;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_SERIAL_NUMBER;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_SUBJECT;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_TOKEN;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_VALUE;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKC_X_509;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKO_CERTIFICATE;

public class X509PublicKeyCertificate extends Storage {

    public X509PublicKeyCertificate() {
        super(CKO_CERTIFICATE);
        putLong(CKA_CERTIFICATE_TYPE, CKC_X_509);
    }

    public ByteArrayAttribute getSubject() {
        return attribute(CKA_SUBJECT, ByteArrayAttribute::new);
    }

    public ByteArrayAttribute getId() {
        return attribute(CKA_ID, ByteArrayAttribute::new);
    }

    public ByteArrayAttribute getIssuer() {
        return attribute(CKA_ISSUER, ByteArrayAttribute::new);
    }

    public ByteArrayAttribute getSerialNumber() {
        return attribute(CKA_SERIAL_NUMBER, ByteArrayAttribute::new);
    }

    public ByteArrayAttribute getValue() {
        return attribute(CKA_VALUE, ByteArrayAttribute::new);
    }

    @Override
    protected long[] readableTypes() {
        // Only these eight are read back from the token; other certificate attributes, such as
        // CKA_TRUSTED, stay unset, whereas IAIK reads all of them.
        return new long[] {CKA_TOKEN, CKA_PRIVATE, CKA_LABEL, CKA_ID, CKA_SUBJECT, CKA_ISSUER, CKA_SERIAL_NUMBER,
            CKA_VALUE};
    }
}
