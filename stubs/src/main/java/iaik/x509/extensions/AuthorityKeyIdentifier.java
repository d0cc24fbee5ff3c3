// Stand-in for IAIK-JCE's iaik.x509.extensions.AuthorityKeyIdentifier (BouncyCastle), shown as its key identifier.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.util.encoders.Hex;

public class AuthorityKeyIdentifier extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.35");

    private final org.bouncycastle.asn1.x509.AuthorityKeyIdentifier identifier;

    public AuthorityKeyIdentifier(ASN1Encodable value) {
        this.identifier = org.bouncycastle.asn1.x509.AuthorityKeyIdentifier.getInstance(value);
    }

    @Override
    public String toString() {
        byte[] keyIdentifier = identifier.getKeyIdentifier();
        return keyIdentifier == null ? "" : "keyIdentifier: " + Hex.toHexString(keyIdentifier).toUpperCase();
    }
}
