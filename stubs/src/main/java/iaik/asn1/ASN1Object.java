// Stand-in for IAIK-JCE's iaik.asn1.ASN1Object (IAIK's commercial jar is not served): an ASN.1 value, held as a
// BouncyCastle ASN.1 primitive.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

public abstract class ASN1Object {

    abstract ASN1Primitive toASN1Primitive();
}
