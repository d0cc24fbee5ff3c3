// Stand-in for IAIK PKCS#11 Wrapper's iaik.pkcs.pkcs11.objects.BooleanAttribute (CK_BBOOL attribute).
package iaik.pkcs.pkcs11.objects;

public class BooleanAttribute extends Attribute {

    public BooleanAttribute(long type) {
        super(type);
    }

    public void setBooleanValue(Boolean value) {
        this.value = value;
    }

    public Boolean getBooleanValue() {
        return (Boolean) value;
    }

    @Override
    org.xipki.pkcs11.wrapper.attrs.Attribute toXipki() {
        return new org.xipki.pkcs11.wrapper.attrs.BooleanAttribute(type).booleanValue(getBooleanValue());
    }
}
