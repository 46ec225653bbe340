/*
 * Stand-in for a class of the maker's crypto library (kz.obsaren), which is not to be had: only the
 * members this project calls, handed on to Bouncy Castle.
 */
package kz.obsaren.asn1;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Parses as Bouncy Castle does, then hands back sequences, bit strings and integers as the
 * DERSequence, DERBitString and DERInteger of this package, at every depth.
 */
public class ASN1InputStream extends org.bouncycastle.asn1.ASN1InputStream {

    public ASN1InputStream(InputStream in) {
        super(in);
    }

    @Override
    public ASN1Primitive readObject() throws IOException {
        ASN1Primitive object = super.readObject();
        return object == null ? null : convert(object);
    }

    private static ASN1Primitive convert(ASN1Primitive object) {
        if (object instanceof ASN1Sequence) {
            ASN1Encodable[] elements = ((ASN1Sequence) object).toArray();
            for (int i = 0; i < elements.length; i++) {
                elements[i] = convert(elements[i].toASN1Primitive());
            }
            return new DERSequence(elements);
        }
        if (object instanceof ASN1BitString) {
            return new DERBitString(((ASN1BitString) object).getBytes(), ((ASN1BitString) object).getPadBits());
        }
        if (object instanceof ASN1Integer) {
            return new DERInteger(((ASN1Integer) object).getValue());
        }
        return object;
    }
}
