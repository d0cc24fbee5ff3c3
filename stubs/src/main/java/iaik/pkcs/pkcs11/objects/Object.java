// Stand-in for IAIK PKCS#11 Wrapper's iaik.pkcs.pkcs11.objects.Object: a PKCS#11 object or search template, i.e. a
// table of attributes (those with a value make the template) and, once on the token, its handle. Objects found on
// the token are read back through org.xipki:ipkcs11wrapper into the class that fits their CKA_CLASS.
package iaik.pkcs.pkcs11.objects;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_CLASS;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_KEY_TYPE;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_LABEL;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_PRIVATE;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_TOKEN;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKK_RSA;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKO_CERTIFICATE;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKO_PRIVATE_KEY;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKO_PUBLIC_KEY;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.LongFunction;

import org.xipki.pkcs11.wrapper.AttributeVector;
import org.xipki.pkcs11.wrapper.PKCS11Exception;
import org.xipki.pkcs11.wrapper.Session;

public class Object {

    protected final Map<Long, Attribute> attributeTable = new LinkedHashMap<>();

    protected long objectHandle = -1;

    public Attribute getAttribute(long type) {
        return attributeTable.get(type);
    }

    public long getObjectHandle() {
        return objectHandle;
    }

    public void setObjectHandle(long objectHandle) {
        this.objectHandle = objectHandle;
    }

    /** Takes over the attributes of the template, replacing those of the same type. */
    public void putAll(Object template) {
        attributeTable.putAll(template.attributeTable);
    }

    @SuppressWarnings("unchecked")
    protected <A extends Attribute> A attribute(long type, LongFunction<A> maker) {
        return (A) attributeTable.computeIfAbsent(type, maker::apply);
    }

    protected void putLong(long type, long value) {
        LongAttribute attribute = attribute(type, LongAttribute::new);
        attribute.setLongValue(value);
    }

    /** The attributes read back from the token for an object of this class. */
    protected long[] readableTypes() {
        return new long[] {CKA_TOKEN, CKA_PRIVATE, CKA_LABEL};
    }

    /** The attributes that have a value, as a template. */
    public AttributeVector toAttributeVector() {
        AttributeVector vector = new AttributeVector();
        attributeTable.values().stream().filter(Attribute::isPresent).forEach(a -> vector.attr(a.toXipki()));
        return vector;
    }

    /** Reads the object with this handle from the token. */
    public static Object read(Session session, long handle) throws PKCS11Exception {
        long objectClass = session.getAttrValues(handle, CKA_CLASS).class_();
        Object object;
        if (objectClass == CKO_CERTIFICATE) {
            object = new X509PublicKeyCertificate();
        } else if (objectClass == CKO_PRIVATE_KEY || objectClass == CKO_PUBLIC_KEY) {
            boolean rsa = session.getAttrValues(handle, CKA_KEY_TYPE).keyType() == CKK_RSA;
            if (objectClass == CKO_PRIVATE_KEY) {
                object = rsa ? new RSAPrivateKey() : new ECDSAPrivateKey();
            } else {
                object = rsa ? new RSAPublicKey() : new ECDSAPublicKey();
            }
        } else {
            object = new GenericTemplate();
            object.putLong(CKA_CLASS, objectClass);
        }
        for (org.xipki.pkcs11.wrapper.attrs.Attribute read : session.getAttrValues(handle, object.readableTypes())
                .snapshot()) {
            Attribute attribute = read.isPresent() ? Attribute.fromXipki(read) : null;
            if (attribute != null) {
                object.attributeTable.put(attribute.getType(), attribute);
            }
        }
        object.objectHandle = handle;
        return object;
    }
}
