/*
 * Runs one keystore session per PC/SC store type, each on its own reader so that no two share a
 * dispatcher entry. Each session makes keys, binds a certificate, deletes an entry and releases
 * the token. A last test checks that load fails on a wrong PIN, an unknown terminal, or a missing
 * stream or password.
 */
package kz.fentabex.iola.pcsc;

import static kz.fentabex.iola.pcsc.TokenTestSupport.PIN;
import static kz.fentabex.iola.pcsc.TokenTestSupport.SHA1_WITH_RSA;
import static kz.fentabex.iola.pcsc.TokenTestSupport.aliases;
import static kz.fentabex.iola.pcsc.TokenTestSupport.certificate;
import static kz.fentabex.iola.pcsc.TokenTestSupport.generate;
import static kz.fentabex.iola.pcsc.TokenTestSupport.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Set;

import kz.fentabex.iola.exception.GeneralException;
import kz.fentabex.iola.exception.IOLACardException;
import kz.fentabex.iola.exception.IOLACardException.ICCodes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The keystores of the PC/SC tokens, each on a stand-in reader of its own.
 */
class PcscKeyStoreTest {

    /**
     * Each row pairs a keystore type with a reader name of its own.
     */
    @ParameterizedTest
    @CsvSource({"KAZTOKEN, Reader 1", "ETOKEN72K, Reader 2", "JACARTA, Reader 3"})
    void tokenStoreKeepsKeysAndCertificates(String type, String reader) throws Exception {
        KeyStore store = load(type, reader, PIN);
        KeyPair pair = generate("RSA", reader, "signing");
        generate("ECGOST34310", reader, "gost");
        assertEquals(Set.of("signing", "gost"), aliases(store));
        assertEquals(2, store.size());
        // The key class follows the algorithm byte that the card returns with the public key.
        assertInstanceOf(AKRSAPrivateKey.class, store.getKey("signing", null));
        assertInstanceOf(AKGOST3410PrivateKey.class, store.getKey("gost", null));

        X509Certificate cert = certificate(pair, SHA1_WITH_RSA);
        store.setCertificateEntry("signing", cert);
        assertEquals(cert, store.getCertificate("signing"));
        // A key without a certificate file and an unknown alias both give null rather than an
        // exception.
        assertNull(store.getCertificate("gost"));
        assertNull(store.getCertificate("missing"));

        // Deleting removes the alias and its certificate file; the other entry and its certificate
        // stay.
        store.deleteEntry("gost");
        assertEquals(Set.of("signing"), aliases(store));
        assertEquals(cert, store.getCertificate("signing"));

        store.store(null, null);
        // After store(null, null) the dispatcher no longer holds the reader's token.
        assertThrows(IOLACardException.class, () -> TokenDispatcher.INSTANCE.getToken(reader));
    }

    /**
     * The ID card gets no deleteEntry step, since KZIDCard refuses it with
     * UnsupportedOperationException.
     */
    @Test
    void idCardStoreKeepsKeysAndCertificates() throws Exception {
        KeyStore store = load("KZIDCARD", "Reader 4", PIN);
        KeyPair pair = generate("RSA", "Reader 4", "auth");
        assertEquals(Set.of("auth"), aliases(store));
        assertInstanceOf(AKRSAPrivateKey.class, store.getKey("auth", null));
        X509Certificate cert = certificate(pair, SHA1_WITH_RSA);
        store.setCertificateEntry("auth", cert);
        assertEquals(cert, store.getCertificate("auth"));
        store.store(null, null);
        assertThrows(IOLACardException.class, () -> TokenDispatcher.INSTANCE.getToken("Reader 4"));
    }

    @Test
    void loadFailsWithoutTheRightTerminalAndPin() throws Exception {
        // The token disconnects after the PIN check fails, and the VERIFYPIN error reaches the
        // test as the IOException's cause.
        IOException wrongPin = assertThrows(IOException.class, () -> load("KAZTOKEN", "Reader 5", "0000"));
        assertEquals(ICCodes.VERIFYPIN.name(), ((GeneralException) wrongPin.getCause()).getTopErrCode());
        // A terminal name the system does not have gives the CONSTRUCTOR code.
        IOException noTerminal = assertThrows(IOException.class, () -> load("JACARTA", "No reader", PIN));
        assertEquals(ICCodes.CONSTRUCTOR.name(), ((GeneralException) noTerminal.getCause()).getTopErrCode());
        KeyStore store = KeyStore.getInstance("ETOKEN72K", "IOLA");
        // The reader name comes from the stream, so a null stream fails the load, as does a null
        // PIN below.
        assertThrows(IOException.class, () -> store.load(null, PIN.toCharArray()));
        assertThrows(IOException.class, () -> store.load(new ByteArrayInputStream("Reader 5".getBytes()), null));
    }
}
