// Stand-in for IAIK PKCS#11 Wrapper's iaik.pkcs.pkcs11.objects.GenericTemplate: a template of freely added attributes;
// also the class of the data objects (CKO_DATA) read from the token.
package iaik.pkcs.pkcs11.objects;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_APPLICATION;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_LABEL;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_PRIVATE;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_TOKEN;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_VALUE;

public class GenericTemplate extends Object {

    public void addAttribute(Attribute attribute) {
        attributeTable.put(attribute.getType(), attribute);
    }

    @Override
    protected long[] readableTypes() {
        return new long[] {CKA_TOKEN, CKA_PRIVATE, CKA_LABEL, CKA_APPLICATION, CKA_VALUE};
    }
}
