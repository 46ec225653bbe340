/*
 * Checks that the provider's public key classes build X.509 SubjectPublicKeyInfo encodings other
 * code can read. An RSA key is built from its modulus alone and read back by the JDK's KeyFactory.
 * A GOST key is parsed by Bouncy Castle to compare its algorithm OID, a fixed 16-byte header and
 * the key bytes.
 */
package kz.fentabex.iola.pcsc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.BigIntegers;
import org.junit.jupiter.api.Test;

/**
 * The X.509 encodings of the token public keys.
 */
class PublicKeyEncodingTest {

    @Test
    void rsaKeyDecodesWithKeyFactory() throws Exception {
        BigInteger modulus = ((RSAPublicKey) KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic()).getModulus();
        // The first has a first byte above 0x7f; the second, half of it, one below 0x80.
        for (BigInteger n : new BigInteger[]{modulus, modulus.shiftRight(1)}) {
            // The modulus goes in as unsigned bytes with no leading zero; the encoding must add
            // the sign byte itself when the top bit is set.
            byte[] encoded = new AKRSAPublicKey(BigIntegers.asUnsignedByteArray(n)).getEncoded();
            RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
            assertEquals(n, key.getModulus());
            // Only the modulus is handed to AKRSAPublicKey, so the exponent 65537 comes from the
            // encoding.
            assertEquals(BigInteger.valueOf(65537), key.getPublicExponent());
        }
    }

    @Test
    void gostKeyCarriesItsOidHeaderAndKey() {
        byte[] keyData = new byte[64];
        Arrays.fill(keyData, (byte) 0x5A);
        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(new AKGOST3410PublicKey(keyData).getEncoded());
        assertEquals("1.3.6.1.4.1.6801.1.5.8", info.getAlgorithm().getAlgorithm().getId());
        byte[] data = info.getPublicKeyData().getBytes();
        assertArrayEquals(new byte[]{0x06, 0x02, 0x00, 0x00, 0x3A, (byte) 0xAA, 0x00, 0x00, 0x00, 0x45, 0x43, 0x31, 0x00, 0x02, 0x00, 0x00},
                Arrays.copyOf(data, 16));
        // The 64 key bytes follow the 16-byte header unchanged, giving 16 + 64 = 80 bytes of key
        // data.
        assertArrayEquals(keyData, Arrays.copyOfRange(data, 16, 80));
        assertEquals(80, data.length);
    }
}
