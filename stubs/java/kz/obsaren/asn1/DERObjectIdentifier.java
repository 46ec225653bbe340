/*
 * Stand-in for a class of the maker's crypto library (kz.obsaren), which is not to be had: only the
 * members this project calls, handed on to Bouncy Castle.
 */
package kz.obsaren.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class DERObjectIdentifier extends ASN1ObjectIdentifier {

    public DERObjectIdentifier(String identifier) {
        super(identifier);
    }
}
