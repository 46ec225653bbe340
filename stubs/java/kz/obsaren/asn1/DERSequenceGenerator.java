/*
 * Stand-in for a class of the maker's crypto library (kz.obsaren), which is not to be had: only the
 * members this project calls, handed on to Bouncy Castle.
 */
package kz.obsaren.asn1;

import java.io.IOException;
import java.io.OutputStream;

public class DERSequenceGenerator extends org.bouncycastle.asn1.DERSequenceGenerator {

    public DERSequenceGenerator(OutputStream out) throws IOException {
        super(out);
    }
}
