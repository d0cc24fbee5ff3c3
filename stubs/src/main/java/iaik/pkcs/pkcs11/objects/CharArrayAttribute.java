// Stand-in for IAIK PKCS#11 Wrapper's iaik.pkcs.pkcs11.objects.CharArrayAttribute (text attribute).
package iaik.pkcs.pkcs11.objects;

public class CharArrayAttribute extends Attribute {

    public CharArrayAttribute(long type) {
        super(type);
    }

    public void setCharArrayValue(char[] value) {
        this.value = value;
    }

    public char[] getCharArrayValue() {
        return (char[]) value;
    }

    @Override
    org.xipki.pkcs11.wrapper.attrs.Attribute toXipki() {
        return new org.xipki.pkcs11.wrapper.attrs.CharArrayAttribute(type).stringValue(new String(getCharArrayValue()));
    }
}
