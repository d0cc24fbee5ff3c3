// Stand-in for IAIK PKCS#11 Wrapper's iaik.pkcs.pkcs11.objects.Attribute: a typed PKCS#11 attribute of a template or
// object, carried to and from org.xipki:ipkcs11wrapper's attributes.
package iaik.pkcs.pkcs11.objects;

public abstract class Attribute {

    protected final long type;
    protected java.lang.Object value;

    protected Attribute(long type) {
        this.type = type;
    }

    public long getType() {
        return type;
    }

    /** An attribute takes part in a template once a value is set. */
    public boolean isPresent() {
        return value != null;
    }

    abstract org.xipki.pkcs11.wrapper.attrs.Attribute toXipki();

    static Attribute fromXipki(org.xipki.pkcs11.wrapper.attrs.Attribute attribute) {
        long type = attribute.getType();
        java.lang.Object read = attribute.getValue();
        if (read instanceof Boolean) {
            BooleanAttribute result = new BooleanAttribute(type);
            result.setBooleanValue((Boolean) read);
            return result;
        } else if (read instanceof Long) {
            LongAttribute result = new LongAttribute(type);
            result.setLongValue((Long) read);
            return result;
        } else if (read instanceof String) {
            CharArrayAttribute result = new CharArrayAttribute(type);
            result.setCharArrayValue(((String) read).toCharArray());
            return result;
        } else if (read instanceof byte[]) {
            ByteArrayAttribute result = new ByteArrayAttribute(type);
            result.setByteArrayValue((byte[]) read);
            return result;
        }
        return null;
    }
}
