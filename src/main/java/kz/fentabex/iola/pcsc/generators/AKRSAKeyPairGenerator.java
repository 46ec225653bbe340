/*
 * Creates an RSA key pair on a card token. initialize copies the token, alias, isXch flag and key
 * length from an AKAlgorithmParameterSpec, and generateKeyPair passes all four to the token, so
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
import kz.fentabex.iola.pcsc.AKRSAPrivateKey;
import kz.fentabex.iola.pcsc.AKRSAPublicKey;
import kz.fentabex.iola.pcsc.tokens.AKToken;

public class AKRSAKeyPairGenerator extends KeyPairGeneratorSpi {

    private AKToken token = null;
    private boolean isXch = false;
    private String alias;
    /**
     * This is 0 unless the spec was built with a length or given one through setKeyLength.
     */
    private int keyLength;
    
    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        token = ((AKAlgorithmParameterSpec) params).getToken();
        alias = ((AKAlgorithmParameterSpec) params).getAlias();
        isXch = ((AKAlgorithmParameterSpec) params).isXch();
        keyLength = ((AKAlgorithmParameterSpec) params).getKeyLength();
    }

    @Override
    public void initialize(int keysize, SecureRandom random) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public KeyPair generateKeyPair() {
        AKRSAPrivateKey privateKey = null;
        AKRSAPublicKey publicKey = null;
        try {
            // The token makes the pair and returns a one-byte id. The private key keeps just the
            // token and this id, and the public key is rebuilt from the key bytes the token
            // returns for it.
            byte keyId = token.generateKeyPair("RSA", alias, isXch, keyLength);
            privateKey = new AKRSAPrivateKey(token, keyId);
            publicKey = new AKRSAPublicKey(token.getPublicKey("RSA", keyId));
        } catch (CardException ex) {
            throw new ProviderException(ex);
        } catch (IOLACardException ex) {
            throw new ProviderException(ex);
        }
        return new KeyPair(publicKey, privateKey);
    }
}
