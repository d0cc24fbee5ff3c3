// Stand-in for IAIK-JCE's iaik.x509.extensions.CertificatePolicies (BouncyCastle), shown as its policy ids.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.PolicyInformation;

public class CertificatePolicies extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.32");

    private final List<String> policies = new ArrayList<>();

    /**
     * Takes a BouncyCastle value; IAIK-JCE's constructors take no BouncyCastle type.
     */
    public CertificatePolicies(ASN1Encodable value) {
        for (PolicyInformation policy : org.bouncycastle.asn1.x509.CertificatePolicies.getInstance(value)
                .getPolicyInformation()) {
            policies.add(policy.getPolicyIdentifier().getId());
        }
    }

    @Override
    public String toString() {
        return String.join(", ", policies);
    }
}
