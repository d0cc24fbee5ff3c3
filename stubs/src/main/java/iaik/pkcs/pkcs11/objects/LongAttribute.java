// Stand-in for IAIK PKCS#11 Wrapper's iaik.pkcs.pkcs11.objects.LongAttribute (CK_ULONG attribute).
package iaik.pkcs.pkcs11.objects;

public class LongAttribute extends Attribute {

    public LongAttribute(long type) {
        super(type);
    }

    public void setLongValue(Long value) {
        this.value = value;
    }

    public Long getLongValue() {
        return (Long) value;
    }

    @Override
    org.xipki.pkcs11.wrapper.attrs.Attribute toXipki() {
        return new org.xipki.pkcs11.wrapper.attrs.LongAttribute(type).longValue(getLongValue());
    }
}
