/*
 * Stand-in for a class of the maker's crypto library (kz.obsaren), which is not to be had: only the
 * members this project calls, handed on to Bouncy Castle.
 */
package kz.obsaren.asn1;

import org.bouncycastle.asn1.ASN1Encodable;

public class DERSequence extends org.bouncycastle.asn1.DERSequence {

    public DERSequence(ASN1Encodable[] elements) {
        super(elements);
    }
}
