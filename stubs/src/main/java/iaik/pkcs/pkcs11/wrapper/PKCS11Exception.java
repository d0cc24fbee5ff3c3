// Stand-in for IAIK PKCS#11 Wrapper's iaik.pkcs.pkcs11.wrapper.PKCS11Exception. It takes the place of the class of the
// same name in org.xipki:ipkcs11wrapper (whose native part throws it through its (long) constructor) because the
// program needs IAIK's shape: a TokenException whose message is the CKR_ name of the PKCS#11 error code.
package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenException;

public class PKCS11Exception extends TokenException {

    private final long errorCode;

    public PKCS11Exception(long errorCode) {
        super(org.xipki.pkcs11.wrapper.PKCS11Constants.ckrCodeToName(errorCode));
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return errorCode;
    }

    /** A call into the org.xipki object layer. */
    public interface Call<T> {
        T run() throws org.xipki.pkcs11.wrapper.PKCS11Exception;
    }

    /** Runs a call into the org.xipki object layer, turning its exception into this one. */
    public static <T> T call(Call<T> call) throws PKCS11Exception {
        try {
            return call.run();
        } catch (org.xipki.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e.getErrorCode());
        }
    }
}
