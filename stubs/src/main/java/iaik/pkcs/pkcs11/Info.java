// Stand-in for IAIK PKCS#11 Wrapper's iaik.pkcs.pkcs11.Info: the module's general information, read through
// org.xipki:ipkcs11wrapper.
package iaik.pkcs.pkcs11;

import org.xipki.pkcs11.wrapper.ModuleInfo;

public class Info {

    private final ModuleInfo info;

    Info(ModuleInfo info) {
        this.info = info;
    }

    @Override
    public String toString() {
        return info.toString();
    }
}
