// Stand-in for IAIK PKCS#11 Wrapper's iaik.pkcs.pkcs11.Util: the helper the program calls.
package iaik.pkcs.pkcs11;

import java.math.BigInteger;
import java.util.Arrays;

public class Util {

    /** The big-endian bytes of a non-negative number, without the sign byte. */
    public static byte[] unsignedBigIntergerToByteArray(BigInteger number) {
        byte[] bytes = number.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            return Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return bytes;
    }
}
