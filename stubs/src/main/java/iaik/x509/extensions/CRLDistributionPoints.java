// Stand-in for IAIK-JCE's iaik.x509.extensions.CRLDistributionPoints (BouncyCastle CRLDistPoint).
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.DistributionPoint;
import iaik.x509.V3Extension;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.CRLDistPoint;

public class CRLDistributionPoints extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.31");

    private final Vector<DistributionPoint> distributionPoints = new Vector<>();

    /**
     * Takes a BouncyCastle value; IAIK-JCE's constructors of this class take no BouncyCastle type.
     */
    public CRLDistributionPoints(ASN1Encodable value) {
        for (org.bouncycastle.asn1.x509.DistributionPoint point : CRLDistPoint.getInstance(value)
                .getDistributionPoints()) {
            distributionPoints.add(new DistributionPoint(point));
        }
    }

    public Enumeration<DistributionPoint> getDistributionPoints() {
        return distributionPoints.elements();
    }
}
