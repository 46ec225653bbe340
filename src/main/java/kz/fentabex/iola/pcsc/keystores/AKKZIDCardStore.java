/*
 * Presents a KZIDCARD token as a KeyStore whose entries live on the card. engineLoad reads the
 * whole stream as the token's name and the password as its PIN, then has TokenDispatcher create
 * the token. Every other method works on that token, so load must come first. Keys, certificates
 * and alias lists are read from the token, and certificates are written to it. engineStore writes
 * nothing; it only removes the token from TokenDispatcher.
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

import kz.obsaren.util.io.Streams;
import kz.fentabex.iola.exception.IOLACardException;
import kz.fentabex.iola.pcsc.TokenDispatcher;
import kz.fentabex.iola.pcsc.tokens.AKToken;

public class AKKZIDCardStore extends KeyStoreSpi {
    
    /**
     * The token is null until engineLoad succeeds. engineStore removes it from TokenDispatcher but
     * leaves this field set.
     */
    private AKToken token;

    /**
     * The password argument is not used, since the PIN was given at load. A card error becomes
     * UnrecoverableKeyException, which keeps only the card exception's top message.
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

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns null when the token has no certificate bytes for the alias. It also returns null
     * when the bytes fail to parse as X.509 or the card reports an error; those errors are printed
     * to standard error, not thrown.
     */
    @Override
    public Certificate engineGetCertificate(String alias) {
        Certificate ret = null;
        try {
            byte[] cert = token.getCertificate(alias);
            if (cert != null) {
                ret = CertificateFactory.getInstance("X509").generateCertificate(new ByteArrayInputStream(cert));
            }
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
     * The certificate's encoded form is written under the alias. Encoding and card errors become
     * KeyStoreException with only their message text.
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

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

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

    @Override
    public int engineSize() {
        throw new UnsupportedOperationException("Not supported yet.");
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
     * The stream and password are ignored; the only effect is releasing the token from
     * TokenDispatcher.
     */
    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        TokenDispatcher.INSTANCE.removeToken(token);
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        // Both checks run before the card is touched, so a missing name or PIN fails with
        // IOException.
        if (stream == null) {
            throw new IOException("Terminal name is null");
        }
        if (password == null) {
            throw new IOException("Password is null");
        }
        // The stream's bytes are turned into the name with the platform default charset, and the
        // char array password becomes the PIN string.
        String tName = new String(Streams.readAll(stream));
        String pin = String.valueOf(password);
        try {
            token = TokenDispatcher.INSTANCE.instantiateToken(TokenDispatcher.INSTANCE.KZIDCARD, tName, pin);
        } catch (IOLACardException ex) {
            throw new IOException(ex);
        }
    }
}
