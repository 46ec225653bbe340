package kz.fentabex.iola.pcsc.tokens;

import java.security.PrivateKey;
import java.util.Set;

import javax.smartcardio.CardException;

import kz.fentabex.iola.exception.IOLACardException;

/**
 * A token opened by its name and PIN: it makes key pairs, signs with their private keys, keeps a
 * certificate for a key's alias and gives random bytes. The keys never leave it; a key is named by
 * the id the token gives it.
 */
public abstract class AKToken {

    /**
     * The name of the terminal or device the token was opened by.
     */
    private String tName;
    /**
     * Hex text naming the token itself (AKSecureRandom decodes it).
     */
    protected String tokenId;
    /**
     * The PIN the token was opened with; AKPCSCToken verifies it with the card in its constructor.
     */
    protected String pin;

    public AKToken(String tName, String pin) {
        this.tName = tName;
        this.pin = pin;
    }

    public String getTName() {
        return tName;
    }

    public String getTokenId() {
        return tokenId;
    }

    /**
     * Makes a key pair of algName ("RSA" or "GOST") under alias and returns the new key's id.
     */
    public abstract byte generateKeyPair(String algName, String alias, boolean isXch, int keyLength) throws IOLACardException;

    /**
     * The public key of keyId: the RSA modulus, or the 64 bytes X||Y of a GOST key.
     */
    public abstract byte[] getPublicKey(String algName, byte keyId) throws CardException;

    /**
     * Stores the encoded certificate of a key. In AKPCSCToken the key is found by alias. In
     * KorganSTest a certificate given under "any" lands on the key with the same public key.
     */
    public abstract void setCertificate(String alias, byte[] certificate) throws IOLACardException;

    /**
     * The encoded certificate of alias, or null where the token has none.
     */
    public abstract byte[] getCertificate(String alias) throws IOLACardException;

    public abstract Set<String> getAliases() throws IOLACardException;

    /**
     * A handle to the private key under alias. The key material stays on the token.
     */
    public abstract PrivateKey getKey(String alias) throws IOLACardException;

    /**
     * lc random bytes from the token, or null where it gives none.
     */
    public abstract byte[] getRandom(int lc);

    public abstract void disconnect();

    /**
     * A wrong PIN throws; the tests expect the code VERIFYPIN.
     */
    protected abstract void verifyPin(String pin) throws IOLACardException;

    /**
     * Signs the hash data with the private key keyId.
     */
    public abstract byte[] sign(String algName, byte[] data, byte keyId) throws CardException;

    public abstract void deleteEntry(String alias) throws CardException, IOLACardException;
}
