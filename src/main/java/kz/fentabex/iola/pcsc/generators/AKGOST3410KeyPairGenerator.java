/*
 * Creates a GOST key pair on a card token. initialize copies the token and alias out of an
 * AKAlgorithmParameterSpec, and generateKeyPair then asks that token to make the pair, so
 * initialize must run first.
 */
package kz.fentabex.iola.pcsc.generators;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.smartcardio.CardException;

import kz.fentabex.iola.exception.IOLACardException;
import kz.fentabex.iola.pcsc.AKGOST3410PrivateKey;
import kz.fentabex.iola.pcsc.AKGOST3410PublicKey;
import kz.fentabex.iola.pcsc.tokens.AKToken;

public class AKGOST3410KeyPairGenerator extends KeyPairGeneratorSpi {
    
    private AKToken token = null;
    private String alias;

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        token = ((AKAlgorithmParameterSpec)params).getToken();
        alias = ((AKAlgorithmParameterSpec)params).getAlias();
    }

    @Override
    public void initialize(int keysize, SecureRandom random) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public KeyPair generateKeyPair() {
        AKGOST3410PrivateKey privateKey = null;
        AKGOST3410PublicKey publicKey = null;
        try {
            // The spec's isXch flag and key length are not read here; this call always passes true
            // and 0, and the token returns the one-byte id of the new key.
            byte keyId = token.generateKeyPair("GOST", alias, true, 0);
            // The private key holds only the token and the key id, so it refers to the key kept on
            // the card; the public key is built from the bytes the token returns for that id.
            privateKey = new AKGOST3410PrivateKey(token, keyId);
            publicKey = new AKGOST3410PublicKey(token.getPublicKey("GOST", keyId));
        } catch (CardException ex) {
            throw new ProviderException(ex);
        } catch (IOLACardException ex) {
            throw new ProviderException(ex);
        }
        return new KeyPair(publicKey, privateKey);
    }
}
