/*
 * Stand-in for a class of the maker's crypto library (kz.obsaren), which is not to be had: only the
 * members this project calls, handed on to Bouncy Castle.
 */
package kz.obsaren.asn1.x509;

import java.io.IOException;

import kz.obsaren.asn1.DERSequence;

import org.bouncycastle.asn1.ASN1Encoding;

public class SubjectPublicKeyInfo extends org.bouncycastle.asn1.x509.SubjectPublicKeyInfo {

    public SubjectPublicKeyInfo(AlgorithmIdentifier algId, byte[] publicKey) {
        super(algId, publicKey);
    }

    public SubjectPublicKeyInfo(DERSequence seq) {
        super(seq);
    }

    /**
     * The DER encoding, or null when it cannot be made.
     */
    public byte[] getDEREncoded() {
        try {
            return getEncoded(ASN1Encoding.DER);
        } catch (IOException ex) {
            return null;
        }
    }
}
