// Stand-in for IAIK PKCS#11 Wrapper's iaik.pkcs.pkcs11.TokenException (IAIK's jar is not served):
// the base exception of the object API.
package iaik.pkcs.pkcs11;

public class TokenException extends Exception {

    public TokenException(String message) {
        super(message);
    }

    public TokenException(Exception cause) {
        super(cause);
    }
}
