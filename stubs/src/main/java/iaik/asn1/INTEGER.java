// Stand-in for IAIK-JCE's iaik.asn1.INTEGER: an ASN.1 INTEGER (BouncyCastle ASN1Integer).
package iaik.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

public class INTEGER extends ASN1Object {

    private final BigInteger value;

    public INTEGER(BigInteger value) {
        this.value = value;
    }

    @Override
    ASN1Primitive toASN1Primitive() {
        return new ASN1Integer(value);
    }
}
