/*
 * Exposes a Kaztoken card as a KeyStore backend. engineLoad must run before the token-backed
 * methods, because it obtains the AKToken from TokenDispatcher and stores it in the token field.
 * Key, certificate and alias reads, certificate writes and entry deletion are passed to that
 * token. The other KeyStoreSpi operations throw UnsupportedOperationException. Card errors are
 * rethrown as KeyStore-style exceptions, except in certificate reading and counting, which print
 * to stderr and return a default.
 */
package kz.fentabex.iola.pcsc.keystores;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import javax.smartcardio.CardException;

import kz.obsaren.util.io.Streams;
import kz.fentabex.iola.exception.IOLACardException;
import kz.fentabex.iola.pcsc.TokenDispatcher;
import kz.fentabex.iola.pcsc.tokens.AKToken;

/**
 * Реализация хранилища ключей для токенов Казтокен
 */
public class AKKaztokenStore extends KeyStoreSpi {
    
    /**
     * Set only by engineLoad and read by every card-backed method; it stays null until a load
     * succeeds.
     */
    private AKToken token = null;
    
    public AKKaztokenStore() {}

    /**
     * The password argument is not used: the token looks up the key by alias alone. A card failure
     * becomes UnrecoverableKeyException with only the top message, and the card exception is not
     * attached as the cause.
     */
    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        Key ret = null;
        try {
            ret = token.getKey(alias);
        } catch (IOLACardException ex) {
            throw new UnrecoverableKeyException(ex.getTopMessage());
        }
        return ret;
    }

    /**
     * Chain lookup is not implemented, so callers get an exception rather than null or an empty
     * array.
     */
    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    /**
     * Parses the bytes the token returns for alias with an X.509 CertificateFactory. A null from
     * the token, a parse error or a card error all yield null; the errors are printed, not thrown.
     */
    @Override
    public Certificate engineGetCertificate(String alias) {
        Certificate ret = null;
        try {
            byte[] cert = token.getCertificate(alias);
            if (cert != null)
                ret = CertificateFactory.getInstance("X509").generateCertificate(new ByteArrayInputStream(cert));
        } catch (CertificateException ex) {
            System.err.println(ex.getMessage());
        } catch (IOLACardException ex) {
            System.err.println(ex.getTopMessage());
        }
        return ret;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Writes the certificate's encoded form to the card under alias. Encoding and card failures
     * become KeyStoreException carrying only the message text.
     */
    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        try {
            token.setCertificate(alias, cert.getEncoded());
        } catch (CertificateEncodingException ex) {
            throw new KeyStoreException(ex.getMessage());
        } catch (IOLACardException ex) {
            throw new KeyStoreException(ex.getTopMessage());
        }
    }

    /**
     * Removes the alias on the card. Both the javax.smartcardio CardException and the card wrapper
     * exception are mapped to KeyStoreException.
     */
    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        try {
            token.deleteEntry(alias);
        } catch (CardException ex) {
            throw new KeyStoreException(ex.getMessage());
        } catch (IOLACardException ex) {
            throw new KeyStoreException(ex.getTopMessage());
        }
    }

    /**
     * Asks the token for its aliases on every call and wraps the returned collection in an
     * Enumeration.
     */
    @Override
    public Enumeration<String> engineAliases() {
        // A card error while listing aliases is thrown, carrying the card's exception.
        Enumeration<String> ret = null;
        try {
            ret = Collections.enumeration(token.getAliases());
        } catch (IOLACardException ex) {
            throw new ProviderException(ex.getTopMessage(), ex);
        }
        return ret;
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    /**
     * Reports the token's alias count. On a card error it prints the message and returns 0, so an
     * empty store and an unreadable card give the same result.
     */
    @Override
    public int engineSize() {
        int ret = 0;
        try {
            ret = token.getAliases().size();
        } catch (IOLACardException ex) {
            System.err.println(ex.getTopMessage());
        }
        return ret;
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Nothing is written to stream and password is ignored. The call only passes the token to
     * TokenDispatcher.removeToken, and the token field is not cleared.
     */
    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
       TokenDispatcher.INSTANCE.removeToken(token);
    }

    /**
     * Both arguments are required. The stream's whole content becomes the token name, decoded with
     * the platform default charset, and the password characters become the PIN string. For
     * example, a stream holding the bytes of "Reader 1" gives tName "Reader 1". The dispatcher
     * then creates a token of the KAZTOKEN kind, and card failures are rethrown as IOException
     * with the cause kept.
     */
    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        if (stream==null)
            throw new IOException("Stream is null");
        if (password==null)
            throw new IOException("Password is null");
        String tName = new String(Streams.readAll(stream));
        String pin = String.valueOf(password);
        try {
            token = TokenDispatcher.INSTANCE.instantiateToken(TokenDispatcher.INSTANCE.KAZTOKEN, tName, pin);
        } catch (IOLACardException ex) {
            throw new IOException(ex);
        }
    }

}
