/*
 * Stand-in for a class of the maker's crypto library (kz.obsaren), which is not to be had: only the
 * members this project calls, handed on to Bouncy Castle.
 */
package kz.obsaren.asn1;

public class DERBitString extends org.bouncycastle.asn1.DERBitString {

    public DERBitString(byte[] data, int padBits) {
        super(data, padBits);
    }
}
