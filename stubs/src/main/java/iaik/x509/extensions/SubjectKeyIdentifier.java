// Stand-in for IAIK-JCE's iaik.x509.extensions.SubjectKeyIdentifier (BouncyCastle), shown as its key identifier.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.util.encoders.Hex;

public class SubjectKeyIdentifier extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.14");

    private final byte[] keyIdentifier;

    /**
     * Takes a BouncyCastle value; IAIK-JCE's constructors take no BouncyCastle type.
     */
    public SubjectKeyIdentifier(ASN1Encodable value) {
        this.keyIdentifier = org.bouncycastle.asn1.x509.SubjectKeyIdentifier.getInstance(value).getKeyIdentifier();
    }

    @Override
    public String toString() {
        return Hex.toHexString(keyIdentifier).toUpperCase();
    }
}
