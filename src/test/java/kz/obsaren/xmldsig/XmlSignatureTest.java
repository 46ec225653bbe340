/*
 * Signs an XML document with an RSA key made on the token in "Reader 7", through the Apache
 * Santuario library and the example class. A signed document must verify with the public key and
 * must stop verifying once its text changes. A single SignatureAlgorithm object then signs with
 * the token's private key and verifies with the public key.
 */
package kz.obsaren.xmldsig;

import static kz.fentabex.iola.pcsc.TokenTestSupport.PIN;
import static kz.fentabex.iola.pcsc.TokenTestSupport.generate;
import static kz.fentabex.iola.pcsc.TokenTestSupport.load;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import example.XmlSignatureExample;

/**
 * An XML signature made with a token RSA key, as the README's example makes it.
 */
class XmlSignatureTest {

    @Test
    void tokenSignedDocumentVerifiesUntilChanged() throws Exception {
        // Santuario must be initialized before any of its algorithms are looked up or registered.
        Init.init();
        // Maps SignatureRSA.URI to the class that signs with the token key; without it the URI
        // could not be found in the example or below.
        SignatureAlgorithm.register(SignatureRSA.URI, SignatureRSA.RSAWithSHA1.class);
        load("KAZTOKEN", "Reader 7", PIN);
        KeyPair pair = generate("RSA", "Reader 7", "xml");

        Document document = XmlSignatureExample.sign("<order><item>Smart card</item></order>", pair.getPrivate());
        assertTrue(XmlSignatureExample.verify(document, pair.getPublic()));
        // The first child of <order> is <item>, so this changes signed content and the signature
        // must no longer verify.
        document.getDocumentElement().getFirstChild().setTextContent("Two smart cards");
        assertFalse(XmlSignatureExample.verify(document, pair.getPublic()));

        // One algorithm object signs with the token key, then verifies with the public key.
        SignatureAlgorithm algorithm = new SignatureAlgorithm(document, SignatureRSA.URI);
        algorithm.initSign(pair.getPrivate());
        algorithm.update(PIN.getBytes());
        byte[] value = algorithm.sign();
        algorithm.initVerify(pair.getPublic());
        // The verify side is fed the same bytes as the sign side, or the check would fail.
        algorithm.update(PIN.getBytes());
        assertTrue(algorithm.verify(value));
    }
}
