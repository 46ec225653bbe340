/*
 * Stand-in for a class of the maker's crypto library (kz.obsaren), which is not to be had: only the
 * members this project calls, handed on to Bouncy Castle.
 */
package kz.obsaren.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;

public class DERInteger extends ASN1Integer {

    public DERInteger(byte[] bytes) {
        super(bytes);
    }

    public DERInteger(BigInteger value) {
        super(value);
    }
}
