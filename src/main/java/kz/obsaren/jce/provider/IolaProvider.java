package kz.obsaren.jce.provider;

import java.security.Provider;

import kz.fentabex.iola.pcsc.AKPCSCSignature;
import kz.fentabex.iola.pcsc.generators.AKGOST3410KeyPairGenerator;
import kz.fentabex.iola.pcsc.generators.AKRSAKeyPairGenerator;
import kz.fentabex.iola.pcsc.generators.AKSecureRandom;
import kz.fentabex.iola.pcsc.keystores.AKEToken72KStore;
import kz.fentabex.iola.pcsc.keystores.AKJaCartaStore;
import kz.fentabex.iola.pcsc.keystores.AKKZIDCardStore;
import kz.fentabex.iola.pcsc.keystores.AKKaztokenStore;
import kz.fentabex.iola.pcsc.keystores.AKKorganSStore;

/**
 * The security provider "IOLA": the tokens' keystores, key pair generators, signature and random
 * source, with software SHA-1 with RSA and an X.509 certificate factory (the JDK's, which gives the
 * public key of a GOST certificate too).
 */
public class IolaProvider extends Provider {

    public IolaProvider() {
        // "IOLA" is the name that getInstance(..., "IOLA") looks up.
        super("IOLA", "1.0", "IOLA: keys and certificates on smart-card tokens");
        put("KeyStore.KAZTOKEN", AKKaztokenStore.class.getName());
        put("KeyStore.KZIDCARD", AKKZIDCardStore.class.getName());
        put("KeyStore.KORGANS", AKKorganSStore.class.getName());
        put("KeyStore.ETOKEN72K", AKEToken72KStore.class.getName());
        put("KeyStore.JACARTA", AKJaCartaStore.class.getName());
        put("KeyPairGenerator.RSA", AKRSAKeyPairGenerator.class.getName());
        // GOST key pairs are asked for under this name, "ECGOST34310".
        put("KeyPairGenerator.ECGOST34310", AKGOST3410KeyPairGenerator.class.getName());
        put("SecureRandom.AKPCSC", AKSecureRandom.class.getName());
        put("Signature.AKPCSC", AKPCSCSignature.class.getName());
        // put only maps a name to a class name. The class is loaded at the first getInstance, so a
        // wrong name fails there, not here.
        put("Signature.SHA1WITHRSA", "sun.security.rsa.RSASignature$SHA1withRSA");
        put("CertificateFactory.X.509", "sun.security.provider.X509Factory");
    }
}
