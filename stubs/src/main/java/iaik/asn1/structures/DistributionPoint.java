// Stand-in for IAIK-JCE's iaik.asn1.structures.DistributionPoint: one CRL distribution point (BouncyCastle).
package iaik.asn1.structures;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

public class DistributionPoint {

    private final org.bouncycastle.asn1.x509.DistributionPoint point;

    public DistributionPoint(org.bouncycastle.asn1.x509.DistributionPoint point) {
        this.point = point;
    }

    /** The URIs among the full names of the distribution point. */
    public String[] getDistributionPointNameURIs() {
        List<String> uris = new ArrayList<>();
        DistributionPointName name = point.getDistributionPoint();
        if (name != null && name.getType() == DistributionPointName.FULL_NAME) {
            for (GeneralName generalName : GeneralNames.getInstance(name.getName()).getNames()) {
                if (generalName.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    uris.add(generalName.getName().toString());
                }
            }
        }
        return uris.toArray(new String[0]);
    }
}
