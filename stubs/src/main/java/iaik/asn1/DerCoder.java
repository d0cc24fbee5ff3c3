// Stand-in for IAIK-JCE's iaik.asn1.DerCoder: DER encoding, done by BouncyCastle.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Encoding;

public class DerCoder {

    public static void encodeTo(ASN1Object object, OutputStream out) throws IOException {
        out.write(object.toASN1Primitive().getEncoded(ASN1Encoding.DER));
    }
}
