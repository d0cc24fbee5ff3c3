// Stand-in for IAIK-JCE's iaik.x509.extensions.ExtendedKeyUsage: the key purpose ids of an extended key usage
// extension, and the well-known key purposes.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike IAIK-JCE's ExtendedKeyUsage, this stub declares no oid constant for the extension itself.
 */
public class ExtendedKeyUsage extends V3Extension {

    public static final ObjectID serverAuth = new ObjectID("1.3.6.1.5.5.7.3.1");
    public static final ObjectID clientAuth = new ObjectID("1.3.6.1.5.5.7.3.2");
    public static final ObjectID codeSigning = new ObjectID("1.3.6.1.5.5.7.3.3");
    public static final ObjectID emailProtection = new ObjectID("1.3.6.1.5.5.7.3.4");
    public static final ObjectID ipsecEndSystem = new ObjectID("1.3.6.1.5.5.7.3.5");
    public static final ObjectID ipsecTunnel = new ObjectID("1.3.6.1.5.5.7.3.6");
    public static final ObjectID ipsecUser = new ObjectID("1.3.6.1.5.5.7.3.7");
    public static final ObjectID timeStamping = new ObjectID("1.3.6.1.5.5.7.3.8");
    public static final ObjectID ocspSigning = new ObjectID("1.3.6.1.5.5.7.3.9");
    public static final ObjectID iKEIntermediate = new ObjectID("1.3.6.1.5.5.8.2.2");
    public static final ObjectID microsoftSGC = new ObjectID("1.3.6.1.4.1.311.10.3.3");
    public static final ObjectID netscapeSGC = new ObjectID("2.16.840.1.113730.4.1");
    public static final ObjectID tslSigning = new ObjectID("0.4.0.2231.3.0");

    private final List<ObjectID> keyPurposeIDs = new ArrayList<>();

    public ExtendedKeyUsage() {
    }

    public void addKeyPurposeID(ObjectID keyPurposeID) {
        keyPurposeIDs.add(keyPurposeID);
    }

    public ObjectID[] getKeyPurposeIDs() {
        return keyPurposeIDs.toArray(new ObjectID[0]);
    }
}
