package kz.fentabex.iola.pcsc.generators;

import java.security.SecureRandom;
import java.security.SecureRandomSpi;

import kz.obsaren.util.encoders.Hex;
import kz.fentabex.iola.exception.IOLACardException;
import kz.fentabex.iola.pcsc.TokenDispatcher;
import kz.fentabex.iola.pcsc.tokens.AKToken;

/**
 * Random source backed by a token. The seed is not mixed into the output; it names the token to
 * draw from.
 */
public class AKSecureRandom extends SecureRandomSpi {

    private AKToken token;
    byte[] tokenId;

    @Override
    protected void engineSetSeed(byte[] seed) {
        try {
            // The seed bytes are decoded with the platform default charset to get the token name.
            String tname = new String(seed);
            token = TokenDispatcher.INSTANCE.getToken(tname);
            tokenId = Hex.decode(token.getTokenId());
        } catch (IOLACardException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void engineNextBytes(byte[] bytes) {
        // Until a seed has selected a token, bytes come from the platform SecureRandom.
        if (tokenId == null) {
            SecureRandom sr = new SecureRandom();
            sr.nextBytes(bytes);
            return;
        }
        // getRandom fills the caller's array in place.
        getRandom(bytes);
    }

    @Override
    protected byte[] engineGenerateSeed(int numBytes) {
        return getRandom(new byte[numBytes]);
    }

    /**
     * Before a seed has selected a token, or if the token returns null, every byte comes from
     * SecureRandom. If the token returns fewer bytes, the rest are topped up. For example, a
     * request for 32 bytes that gets 20 fills bytes 20 to 31 from SecureRandom.
     */
    private byte[] getRandom(byte[] bytes) {
        int numBytes = bytes.length;
        byte[] random = tokenId == null ? null : token.getRandom(numBytes);
        SecureRandom sr = new SecureRandom();
        if (random == null) {
            random = new byte[numBytes];
            sr.nextBytes(random);
        }
        System.arraycopy(random, 0, bytes, 0, random.length);
        if (random.length != numBytes) {
            byte[] addRandom = new byte[numBytes - random.length];
            sr.nextBytes(addRandom);
            System.arraycopy(addRandom, 0, bytes, random.length, addRandom.length);
        }
        return bytes;
    }
}
