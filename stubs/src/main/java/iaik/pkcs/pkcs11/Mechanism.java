// Stand-in for IAIK PKCS#11 Wrapper's iaik.pkcs.pkcs11.Mechanism, handing on to org.xipki:ipkcs11wrapper's Mechanism.
package iaik.pkcs.pkcs11;

public class Mechanism {

    private final long mechanismCode;

    public Mechanism(long mechanismCode) {
        this.mechanismCode = mechanismCode;
    }

    org.xipki.pkcs11.wrapper.Mechanism toXipki() {
        return new org.xipki.pkcs11.wrapper.Mechanism(mechanismCode);
    }
}
