/*
 * Carries the settings a card key pair generator reads in initialize: the token that will hold the
 * keys, the alias to store them under, the isXch flag and a key length. The constructors that take
 * a name look the token up through TokenDispatcher and turn a lookup failure into
 * IllegalArgumentException.
 */
package kz.fentabex.iola.pcsc.generators;

import java.security.spec.AlgorithmParameterSpec;

import kz.fentabex.iola.exception.IOLACardException;
import kz.fentabex.iola.pcsc.TokenDispatcher;
import kz.fentabex.iola.pcsc.tokens.AKToken;

public class AKAlgorithmParameterSpec implements AlgorithmParameterSpec {
    
    private AKToken token;
    private boolean isXch = false;
    private String alias;
    /**
     * Stays 0 unless it is set by the constructor taking an int or by setKeyLength; the
     * constructors with an isXch flag leave it at 0.
     */
    private int keyLength;
    
    public AKAlgorithmParameterSpec(AKToken token, String alias, boolean isXch) {
        this.token = token;
        this.alias = alias;
        this.isXch = isXch;
    }

    public AKAlgorithmParameterSpec(String tName, String alias, int keyLength) {
        try {
            token = TokenDispatcher.INSTANCE.getToken(tName);
        } catch (IOLACardException ex) {
            throw new IllegalArgumentException(ex);
        }
        this.alias = alias;
        this.isXch = false;
        this.keyLength = keyLength;
    }
    
    public AKAlgorithmParameterSpec(String tName, String alias, boolean isXch) {
        try {
            token = TokenDispatcher.INSTANCE.getToken(tName);
        } catch (IOLACardException ex) {
            throw new IllegalArgumentException(ex);
        }
        this.alias = alias;
        this.isXch = isXch;
    }

    public AKToken getToken() {
        return token;
    }

    public boolean isXch() {
        return isXch;
    }

    public String getAlias() {
        return alias;
    }
    
    public int getKeyLength() {
        return keyLength;
    }
    
    public void setKeyLength(int keyLength) {
        this.keyLength = keyLength;
    }
}
