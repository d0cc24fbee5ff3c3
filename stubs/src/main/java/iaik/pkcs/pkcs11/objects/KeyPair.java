// Stand-in for IAIK PKCS#11 Wrapper's iaik.pkcs.pkcs11.objects.KeyPair: the two keys a key pair generation made.
package iaik.pkcs.pkcs11.objects;

public class KeyPair {

    private final Object publicKey;
    private final Object privateKey;

    public KeyPair(Object publicKey, Object privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public Object getPublicKey() {
        return publicKey;
    }

    public Object getPrivateKey() {
        return privateKey;
    }
}
