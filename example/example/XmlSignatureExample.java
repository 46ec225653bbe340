/*
 * Registers the IOLA provider and the XML signature URI, opens the token of READER through its
 * keystore, and makes an RSA pair there. It then signs a small document with an enveloped
 * signature and checks it with the public key. The registrations in main have to precede every
 * getInstance and XMLSignature call.
 */
package example;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;

import javax.xml.parsers.DocumentBuilderFactory;

import kz.fentabex.iola.pcsc.generators.AKAlgorithmParameterSpec;
import kz.obsaren.jce.provider.IolaProvider;
import kz.obsaren.xmldsig.SignatureRSA;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The library's example, the caller's part only: an RSA key pair made on the token in the
 * stand-in reader "Reader 0" (PIN "1234") signs a small XML document through SignatureRSA, and
 * its public key verifies it.
 */
public class XmlSignatureExample {

    public static final String READER = "Reader 0";

    public static void main(String[] args) throws Exception {
        Security.addProvider(new IolaProvider());
        Init.init();
        // Maps the URI to RSAWithSHA1 so that Santuario builds that class whenever SignedInfo
        // names it; Init.init must have run before this.
        SignatureAlgorithm.register(SignatureRSA.URI, SignatureRSA.RSAWithSHA1.class);

        KeyStore store = KeyStore.getInstance("KAZTOKEN", "IOLA");
        // The stream's bytes carry the reader name, and the password carries the PIN.
        store.load(new ByteArrayInputStream(READER.getBytes()), "1234".toCharArray());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "IOLA");
        generator.initialize(new AKAlgorithmParameterSpec(READER, "example", false));
        KeyPair pair = generator.generateKeyPair();

        Document document = sign("<order><item>Smart card</item></order>", pair.getPrivate());
        XMLUtils.outputDOM(document, System.out);
        System.out.println();
        System.out.println("Signature valid: " + verify(document, pair.getPublic()));
        // Releases the token: after store(null, null) the tests find that the dispatcher no longer
        // holds it.
        store.store(null, null);
    }

    /**
     * The xml signed with an enveloped signature of URI SignatureRSA.URI.
     */
    public static Document sign(String xml, PrivateKey key) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        XMLSignature signature = new XMLSignature(document, "", SignatureRSA.URI);
        // The Signature element becomes the root's last child, inside the data it signs, which
        // makes it enveloped.
        document.getDocumentElement().appendChild(signature.getElement());
        Transforms transforms = new Transforms(document);
        // Drops the Signature element before digesting, since the reference covers the whole
        // document that contains it.
        transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
        signature.addDocument("", transforms, Constants.ALGO_ID_DIGEST_SHA1);
        signature.sign(key);
        return document;
    }

    public static boolean verify(Document document, Key key) throws Exception {
        // Takes the first ds:Signature in the document, which sign appended to the root.
        Element element = (Element) document.getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature").item(0);
        return new XMLSignature(element, "").checkSignatureValue(key);
    }
}
