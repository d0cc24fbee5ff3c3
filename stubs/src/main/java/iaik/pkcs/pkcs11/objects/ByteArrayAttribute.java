// Stand-in for IAIK PKCS#11 Wrapper's iaik.pkcs.pkcs11.objects.ByteArrayAttribute (byte string attribute).
package iaik.pkcs.pkcs11.objects;

public class ByteArrayAttribute extends Attribute {

    public ByteArrayAttribute(long type) {
        super(type);
    }

    public void setByteArrayValue(byte[] value) {
        this.value = value;
    }

    public byte[] getByteArrayValue() {
        return (byte[]) value;
    }

    @Override
    org.xipki.pkcs11.wrapper.attrs.Attribute toXipki() {
        return new org.xipki.pkcs11.wrapper.attrs.ByteArrayAttribute(type).byteArrayValue(getByteArrayValue());
    }
}
