/*
 * Exercises the IOLA provider against the token in one reader. Before every test the KAZTOKEN
 * keystore is loaded with the PIN. Key pairs are then made on the token through KeyPairGenerator,
 * and signatures come from the "AKPCSC" Signature. Each token result is checked by a software
 * verifier: the JDK's SHA1withRSA for RSA and Bouncy Castle's GOST R 34.10-2001 signer for GOST,
 * so a pass means the token output is in the standard form. A software key must be refused, and
 * the "AKPCSC" SecureRandom must stop working once its token is disconnected.
 */
package kz.fentabex.iola.pcsc;

import static kz.fentabex.iola.pcsc.TokenTestSupport.PIN;
import static kz.fentabex.iola.pcsc.TokenTestSupport.generate;
import static kz.fentabex.iola.pcsc.TokenTestSupport.load;
import static kz.fentabex.iola.pcsc.TokenTestSupport.tokenSign;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import kz.fentabex.iola.pcsc.generators.AKAlgorithmParameterSpec;

import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Key pair generation, signing and random bytes through the IOLA provider, on the token in the
 * stand-in reader "Reader 6".
 */
class ProviderTest {

    private static final String READER = "Reader 6";
    private static final byte[] MESSAGE = "pay 100 to Aigerim".getBytes();

    @BeforeEach
    void loadToken() throws Exception {
        // Runs before every test, so each test works on a token already opened with the PIN, as a
        // caller opens it before generating or signing.
        load("KAZTOKEN", READER, PIN);
    }

    @Test
    void rsaKeyPairSignsAsSha1WithRsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "IOLA");
        // The spec names the reader, an alias and a key size in bits, here 1024.
        generator.initialize(new AKAlgorithmParameterSpec(READER, "rsa1024", 1024));
        KeyPair pair = generator.generateKeyPair();
        // Decoding the public key's X.509 encoding with the JDK's own KeyFactory shows the
        // provider's encoding parses as a standard SubjectPublicKeyInfo, not only as the
        // provider's key class.
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
        // A bit length of exactly 1024 means the top bit of the modulus is set, as a full-size key
        // must have.
        assertEquals(1024, key.getModulus().bitLength());

        // Checking with the JDK's SHA1withRSA shows the token signature over MESSAGE is an
        // ordinary PKCS#1 v1.5 SHA-1 signature of the unhashed message.
        byte[] signature = tokenSign(pair.getPrivate(), MESSAGE);
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(pair.getPublic());
        verifier.update(MESSAGE);
        assertTrue(verifier.verify(signature));
        // verify() resets the verifier to its state after initVerify, so this update starts a new
        // message; the amount changed from 100 to 900 must fail.
        verifier.update("pay 900 to Aigerim".getBytes());
        assertFalse(verifier.verify(signature));
    }

    @Test
    void gostKeyPairSignsTheGostHash() throws Exception {
        KeyPair pair = generate("ECGOST34310", READER, "gost");
        // The data is 64 zero bytes, and the signature comes back as r followed by s, 32 bytes
        // each.
        byte[] signature = tokenSign(pair.getPrivate(), new byte[64]);
        assertEquals(64, signature.length);

        byte[] encoded = pair.getPublic().getEncoded();
        // The last 64 bytes of the SubjectPublicKeyInfo are the point X||Y. In
        // PublicKeyEncodingTest the key data fills bytes 16 to 80 of the bit string, which ends
        // the encoding.
        byte[] point = Arrays.copyOfRange(encoded, encoded.length - 64, encoded.length);
        // The same CryptoPro-A curve the card generates its GOST keys on; another curve would
        // reject a valid signature.
        ECDomainParameters curve = new ECDomainParameters(ECGOST3410NamedCurves.getByNameX9("GostR3410-2001-CryptoPro-A"));
        ECGOST3410Signer verifier = new ECGOST3410Signer();
        verifier.init(false, new ECPublicKeyParameters(curve.getCurve().createPoint(
                new BigInteger(1, Arrays.copyOf(point, 32)), new BigInteger(1, Arrays.copyOfRange(point, 32, 64))), curve));
        // Hashing the same 64 zero bytes with GOST R 34.11-94 gives the 32-byte value the token
        // must have signed, so the check shows the provider hashed the data before sending it.
        GOST3411Digest digest = new GOST3411Digest();
        byte[] hash = new byte[32];
        digest.update(new byte[64], 0, 64);
        digest.doFinal(hash, 0);
        assertTrue(verifier.verifySignature(hash, new BigInteger(1, Arrays.copyOf(signature, 32)),
                new BigInteger(1, Arrays.copyOfRange(signature, 32, 64))));
    }

    @Test
    void signatureRefusesASoftwareKey() throws Exception {
        KeyPair software = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // A key made in software by the JDK has no key on any token, so initSign must refuse it
        // rather than sign.
        assertThrows(java.security.InvalidKeyException.class, () -> tokenSign(software.getPrivate(), MESSAGE));
    }

    @Test
    void secureRandomDrawsFromTheSeededToken() throws Exception {
        SecureRandom random = SecureRandom.getInstance("AKPCSC", "IOLA");
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        // generateSeed must give exactly as many bytes as asked, here 16.
        assertEquals(16, random.generateSeed(16).length);
        random.setSeed(READER.getBytes());
        random.nextBytes(bytes);
        // All 32 bytes staying zero would mean nothing was drawn; real random output is all zero
        // with odds of 2^-256.
        assertFalse(Arrays.equals(new byte[32], bytes));
        // Once the token's card is gone, drawing fails: the bytes came from the token.
        TokenDispatcher.INSTANCE.getToken(READER).disconnect();
        // The same random object, after its token's card is disconnected, must throw rather than
        // fall back to a software source.
        assertThrows(IllegalStateException.class, () -> random.nextBytes(bytes));
    }
}
