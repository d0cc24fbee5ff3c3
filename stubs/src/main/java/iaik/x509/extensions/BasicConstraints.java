// Stand-in for IAIK-JCE's iaik.x509.extensions.BasicConstraints (BouncyCastle).
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Encodable;

public class BasicConstraints extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.19");

    private final org.bouncycastle.asn1.x509.BasicConstraints constraints;

    /**
     * Takes a BouncyCastle value; IAIK-JCE's constructors take no BouncyCastle type.
     */
    public BasicConstraints(ASN1Encodable value) {
        this.constraints = org.bouncycastle.asn1.x509.BasicConstraints.getInstance(value);
    }

    @Override
    public String toString() {
        String text = "ca: " + constraints.isCA();
        return constraints.getPathLenConstraint() == null ? text
                : text + ", pathLenConstraint: " + constraints.getPathLenConstraint();
    }
}
