/*
 * Helpers shared by the token tests, all going through the "IOLA" provider. load opens a keystore
 * on a reader with a PIN, generate makes a key pair on a token, and tokenSign signs with the
 * "AKPCSC" Signature. The certificate methods wrap a public key in a one-day self-issued X.509
 * certificate whose signature is made on the token. Calling load or another helper first
 * initializes the class, which registers the provider. Reading the compile-time constant PIN alone
 * does not initialize it.
 */
package kz.fentabex.iola.pcsc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kz.fentabex.iola.pcsc.generators.AKAlgorithmParameterSpec;
import kz.obsaren.jce.provider.IolaProvider;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;

/**
 * What the token tests share: the IOLA provider, keystores loaded as a caller loads them, key pairs
 * made on a token, and certificates for them. The stand-in readers' PIN is "1234".
 */
public class TokenTestSupport {

    public static final String PIN = "1234";
    /**
     * The standard sha1WithRSAEncryption OID, for certificate(KeyPair, String) with an RSA token
     * key.
     */
    public static final String SHA1_WITH_RSA = "1.2.840.113549.1.1.5";

    static {
        // Runs once, when the class is first initialized, so every helper finds "IOLA" among the
        // installed providers.
        Security.addProvider(new IolaProvider());
    }

    public static KeyStore load(String type, String tName, String pin) throws Exception {
        KeyStore store = KeyStore.getInstance(type, "IOLA");
        // The stream holds the reader's name in bytes rather than a keystore file, and the PIN is
        // passed as the keystore password.
        store.load(new ByteArrayInputStream(tName.getBytes()), pin.toCharArray());
        return store;
    }

    public static KeyPair generate(String algorithm, String tName, String alias) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, "IOLA");
        // Only the algorithm, reader and alias vary; the third argument is false for every key
        // made here.
        generator.initialize(new AKAlgorithmParameterSpec(tName, alias, false));
        return generator.generateKeyPair();
    }

    public static Set<String> aliases(KeyStore store) throws Exception {
        // Copies the enumeration into a set, so comparisons ignore the order aliases are listed
        // in.
        return new HashSet<>(Collections.list(store.aliases()));
    }

    public static byte[] tokenSign(PrivateKey key, byte[] data) throws Exception {
        Signature signature = Signature.getInstance("AKPCSC", "IOLA");
        signature.initSign(key);
        signature.update(data);
        // The key must be a token key; ProviderTest shows initSign throws InvalidKeyException for
        // a software key.
        return signature.sign();
    }

    /**
     * A certificate of the public key, signed by signer.
     */
    public static X509Certificate certificate(PublicKey key, ContentSigner signer) throws Exception {
        // Subject and issuer are the same name, so the certificate is self-issued.
        X500Name name = new X500Name("CN=Token key");
        Date now = new Date();
        // The serial is the current time in milliseconds, and validity runs from now for 86400000
        // ms, one day.
        byte[] encoded = new X509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()), now,
                new Date(now.getTime() + 86400000L), name, SubjectPublicKeyInfo.getInstance(key.getEncoded()))
                .build(signer).getEncoded();
        // Parsed again by the JDK's CertificateFactory so callers get a
        // java.security.cert.X509Certificate.
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
    }

    /**
     * A self-signed certificate of the token key pair, signed through "AKPCSC" under the signature
     * algorithm sigAlgOid.
     */
    public static X509Certificate certificate(KeyPair pair, String sigAlgOid) throws Exception {
        // The builder writes the DER of the to-be-signed certificate into this buffer before it
        // asks for the signature. getSignature relies on that order, since it signs whatever the
        // buffer holds.
        ByteArrayOutputStream tbs = new ByteArrayOutputStream();
        return certificate(pair.getPublic(), new ContentSigner() {
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                // The OID goes into the certificate with no parameters, and it must match the key,
                // such as SHA1_WITH_RSA for an RSA token key.
                return new AlgorithmIdentifier(new ASN1ObjectIdentifier(sigAlgOid));
            }

            public OutputStream getOutputStream() {
                return tbs;
            }

            public byte[] getSignature() {
                try {
                    return tokenSign(pair.getPrivate(), tbs.toByteArray());
                } catch (Exception ex) {
                    // ContentSigner.getSignature declares no checked exceptions, so a failure from
                    // the token is rethrown unchecked.
                    throw new IllegalStateException(ex);
                }
            }
        });
    }
}
