/*
 * Stand-in for a class of the maker's crypto library (kz.obsaren), which is not to be had: only the
 * members this project calls, handed on to Bouncy Castle.
 */
package kz.obsaren.util.encoders;

public class Hex extends org.bouncycastle.util.encoders.Hex {

    /**
     * The bytes as lower-case hex text, two digits a byte.
     */
    public static String encodeStr(byte[] data) {
        return toHexString(data);
    }
}
