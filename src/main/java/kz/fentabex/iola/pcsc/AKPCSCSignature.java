/*
 * Implements signing only. engineInitSign takes the token, key id and digest from a token private
 * key, and the update calls feed that digest in software. engineSign then finishes the hash and
 * sends it to the token to be signed with that key. Verification and parameters are refused with
 * UnsupportedOperationException.
 */
package kz.fentabex.iola.pcsc;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

import javax.smartcardio.CardException;

import kz.fentabex.iola.pcsc.tokens.AKToken;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * The "AKPCSC" signature: hashes the data here and signs the hash on the key's token, SHA-1 for an
 * RSA key (the result verifies as SHA1withRSA) and GOST R 34.11-94 for a GOST key. Verifying is
 * the software SHA1WITHRSA's work.
 */
public class AKPCSCSignature extends SignatureSpi {

    private AKToken token;
    private byte keyId;
    private String algName;
    private Digest digest;

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        // The key class picks both the name token.sign gets and the digest: a 20-byte SHA-1 hash
        // for RSA, a 32-byte GOST R 34.11-94 hash for GOST.
        if (privateKey instanceof AKRSAPrivateKey) {
            token = ((AKRSAPrivateKey) privateKey).getToken();
            keyId = ((AKRSAPrivateKey) privateKey).getKeyId();
            algName = "RSA";
            digest = new SHA1Digest();
        } else if (privateKey instanceof AKGOST3410PrivateKey) {
            token = ((AKGOST3410PrivateKey) privateKey).getToken();
            keyId = ((AKGOST3410PrivateKey) privateKey).getKeyId();
            algName = "GOST";
            digest = new GOST3411Digest();
        } else {
            // Any key that is not a token key ends here, so this service signs only with keys held
            // on a token.
            throw new InvalidKeyException("Not a token key: " + privateKey);
        }
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        // Bytes reach only the digest; the token sees the finished hash, never the data.
        digest.update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        digest.update(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        byte[] hash = new byte[digest.getDigestSize()];
        // doFinal also resets the digest, so the same object can sign again after more updates
        // without a new engineInitSign.
        digest.doFinal(hash, 0);
        try {
            return token.sign(algName, hash, keyId);
        } catch (CardException ex) {
            // The card error keeps its message and is kept as the cause.
            throw new SignatureException(ex.getMessage(), ex);
        }
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
