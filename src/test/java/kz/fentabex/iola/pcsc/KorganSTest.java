/*
 * Runs three ordered tests on the single device KorganSFinder finds. The first is the command-line
 * check on the empty device, and the second a keystore session that makes one RSA and one GOST key
 * and binds certificates to them. The third covers the failure paths, which rely on those keys
 * already being there.
 */
package kz.fentabex.iola.pcsc;

import static kz.fentabex.iola.pcsc.TokenTestSupport.SHA1_WITH_RSA;
import static kz.fentabex.iola.pcsc.TokenTestSupport.aliases;
import static kz.fentabex.iola.pcsc.TokenTestSupport.certificate;
import static kz.fentabex.iola.pcsc.TokenTestSupport.generate;
import static kz.fentabex.iola.pcsc.TokenTestSupport.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.ProviderException;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.smartcardio.CardException;

import kz.fentabex.iola.exception.GeneralException;
import kz.fentabex.iola.exception.IOLACardException;
import kz.fentabex.iola.exception.KorganSException;
import kz.fentabex.iola.pcsc.tokens.AKToken;
import kz.fentabex.iola.pcsc.tokens.KorganS;
import kz.fentabex.jni.KorganSFinder;

import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The Korgan-S keystore, key generation and signing, and the command-line check, on the one
 * device of the native stand-in, in order: the device is new at the start, and full after the
 * error paths.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KorganSTest {

    /**
     * Signature algorithm OID that certificate() uses to sign the GOST key's certificate.
     */
    private static final String GOST_SIGNATURE = "1.3.6.1.4.1.6801.1.2.2";

    @Test
    @Order(1)
    void commandLineCheckPrintsTheEmptyKeysInfo() throws Exception {
        String[] out = run(() -> KorganS.main(new String[0]));
        assertTrue(out[0].contains("[KORGAN S]> Finish opening the device successfully."));
        // Standard error gets EMPTY_KEYS_INFO twice while nothing has been generated yet.
        assertEquals(KorganS.EMPTY_KEYS_INFO + "\n" + KorganS.EMPTY_KEYS_INFO + "\n", out[1]);
    }

    @Test
    @Order(2)
    void storeKeepsKeysAndImportsCertificatesOfThem() throws Exception {
        String serial = KorganSFinder.findDevices();
        KeyStore store = load("KORGANS", serial, "1");
        KeyPair rsa = generate("RSA", serial, "any");
        KeyPair gost = generate("ECGOST34310", serial, "any");
        // The device ignores the alias "any" and names each key RSA0 or GOST0 followed by the
        // serial.
        assertEquals(Set.of("RSA0" + serial, "GOST0" + serial), aliases(store));
        assertEquals(2, store.size());
        assertInstanceOf(AKRSAPrivateKey.class, store.getKey("RSA0" + serial, null));
        assertInstanceOf(AKGOST3410PrivateKey.class, store.getKey("GOST0" + serial, null));

        X509Certificate rsaCert = certificate(rsa, SHA1_WITH_RSA);
        rsaCert.verify(rsa.getPublic());
        X509Certificate gostCert = certificate(gost, GOST_SIGNATURE);
        // The alias is ignored here too: each certificate goes to the key whose public key it
        // carries, and the next test shows that a foreign certificate fails.
        store.setCertificateEntry("any", rsaCert);
        store.setCertificateEntry("any", gostCert);
        assertEquals(rsaCert, store.getCertificate("RSA0" + serial));
        assertEquals(gostCert, store.getCertificate("GOST0" + serial));
        KeyPair issuer = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509Certificate issued = certificate(rsa.getPublic(), new JcaContentSignerBuilder("SHA256withRSA").build(issuer.getPrivate()));
        // A certificate signed by another issuer but carrying the RSA key replaces the one set
        // before.
        store.setCertificateEntry("any", issued);
        assertEquals(issued, store.getCertificate("RSA0" + serial));

        String[] out = run(() -> ((KorganS) TokenDispatcher.INSTANCE.getToken(serial)).getKeyList());
        assertTrue(out[0].contains("RSA0" + serial) && out[0].contains("GOST0" + serial));
        // Releases the token before the next test loads it again.
        store.store(null, null);
    }

    @Test
    @Order(3)
    void foreignCertificateFullDeviceMissingKeyAndWrongPinFail() throws Exception {
        String serial = KorganSFinder.findDevices();
        load("KORGANS", serial, "1");
        // The token the load just opened, reached directly so that its own exceptions show rather
        // than the keystore's.
        AKToken token = TokenDispatcher.INSTANCE.getToken(serial);

        KeyPair software = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        byte[] foreign = certificate(software.getPublic(), new JcaContentSignerBuilder("SHA1withRSA").build(software.getPrivate())).getEncoded();
        // A certificate whose public key matches no key on the device is refused with
        // CERTPUBLICKEYNOTFOUND.
        IOLACardException notFound = assertThrows(IOLACardException.class, () -> token.setCertificate("any", foreign));
        assertEquals(KorganSException.IDCCodes.CERTPUBLICKEYNOTFOUND.name(), notFound.getErrCode());

        // With two keys already made, six more RSA keys cannot all fit; the loop ends at the first
        // DEVICEFULLEXCEPTION.
        KorganSException full = assertThrows(KorganSException.class, () -> {
            for (int i = 0; i < 6; i++) {
                token.generateKeyPair("RSA", "any", false, 0);
            }
        });
        assertEquals(KorganSException.IDCCodes.DEVICEFULLEXCEPTION.name(), full.getErrCode());
        // Through the JCA generator, the same full device shows as a ProviderException.
        assertThrows(ProviderException.class, () -> generate("RSA", serial, "any"));

        // Key id 4 holds no key, so the token's sign fails with the device's error text as the
        // CardException message.
        CardException noKey = assertThrows(CardException.class, () -> token.sign("GOST", new byte[32], (byte) 4));
        assertEquals("Error code No key in this slot", noKey.getMessage());
        // GOST generation also stops on the full device within five tries.
        assertThrows(ProviderException.class, () -> {
            for (int i = 0; i < 5; i++) {
                generate("ECGOST34310", serial, "any");
            }
        });

        // A wrong PIN fails the load with an IOException; the innermost error of its cause chain
        // has code VERIFYPIN.
        IOException wrongPin = assertThrows(IOException.class, () -> load("KORGANS", serial, "2"));
        assertEquals(IOLACardException.ICCodes.VERIFYPIN.name(), ((GeneralException) wrongPin.getCause()).getTopErrCode());
    }

    /**
     * Like Runnable, but run may throw checked exceptions, such as those from main and getKeyList.
     */
    interface Action {
        void run() throws Exception;
    }

    /**
     * What the action prints: standard output, then standard error.
     */
    private static String[] run(Action action) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(outBytes, true));
        System.setErr(new PrintStream(errBytes, true));
        try {
            // The original streams come back in finally, so a failing action does not leave later
            // tests printing into the buffers.
            action.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new String[]{outBytes.toString(), errBytes.toString()};
    }
}
