/*
 * Adapts a JCA Signature from the IOLA provider to the XML-signature algorithm SPI for the
 * rsa-sha1 URI. Every method shares one Signature field. Each engineInitSign or engineInitVerify
 * call replaces it with a fresh instance, and the update, sign and verify methods then feed that
 * instance, so an init must come before any updates and before sign or verify. Signing uses AKPCSC
 * for AKRSAPrivateKey keys and SHA1WITHRSA for any other key, while verifying always uses
 * SHA1WITHRSA. Checked JCA exceptions are rethrown as XMLSignatureException carrying the original
 * message.
 */
package kz.obsaren.xmldsig;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import kz.fentabex.iola.pcsc.AKRSAPrivateKey;

import org.apache.xml.security.algorithms.SignatureAlgorithmSpi;
import org.apache.xml.security.signature.XMLSignatureException;

public class SignatureRSA extends SignatureAlgorithmSpi {

    /** Field URI */
    public static final String URI = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha1";
    /** Field SIGN_ALG_NAME with standard signature algorithm name */
    private static final String SIGN_ALG_NAME = "SHA1WITHRSA";
    /** Last use Signature API */
    private Signature signature = null;

    /**
     * Starts with a SHA1WITHRSA instance so that engineGetJCEAlgorithmString has a name before any
     * init; this throws NoSuchProviderException when no provider named IOLA is registered.
     */
    SignatureRSA() throws NoSuchAlgorithmException, NoSuchProviderException
	{
        this.signature = Signature.getInstance(SIGN_ALG_NAME, "IOLA");
    }

    @Override
    protected String engineGetURI() {
        return SignatureRSA.URI;
    }

    @Override
    protected String engineGetJCEAlgorithmString() {
        // Reports the name the current instance was created with: SHA1WITHRSA until an
        // AKRSAPrivateKey is used for signing, then AKPCSC until a later init picks SHA1WITHRSA
        // again.
        return this.signature.getAlgorithm();
    }

    @Override
    protected String engineGetJCEProviderName() {
        return "IOLA";
    }

    @Override
    protected void engineUpdate(byte[] bytes) throws XMLSignatureException {
        try
		{
            // Signature.update throws SignatureException when the instance has not been
            // initialised, and that reaches the caller here as XMLSignatureException.
            this.signature.update(bytes);
        }
		catch (SignatureException ex)
		{
            throw new XMLSignatureException(ex.getLocalizedMessage());
        }
    }

    @Override
    protected void engineUpdate(byte b) throws XMLSignatureException {
        try
		{
            this.signature.update(b);
        }
		catch (SignatureException ex)
		{
            throw new XMLSignatureException(ex.getLocalizedMessage());
        }
    }

    @Override
    protected void engineUpdate(byte[] bytes, int offset, int len) throws XMLSignatureException {
        try
		{
            this.signature.update(bytes, offset, len);
        }
		catch (SignatureException ex)
		{
            throw new XMLSignatureException(ex.getLocalizedMessage());
        }
    }

    @Override
    protected void engineInitSign(Key key) throws XMLSignatureException {
        try
		{
			// Token keys replace the SHA1WITHRSA instance with one that signs on the token; any
			// other key brings the SHA1WITHRSA instance back.
			if (key instanceof AKRSAPrivateKey) {
				// keys held on a token are signed through AKPCSC
				signature = Signature.getInstance("AKPCSC", "IOLA");
			} else {
				signature = Signature.getInstance(SIGN_ALG_NAME, "IOLA");
			}
            // A key that is not a PrivateKey fails this cast with ClassCastException, which none
            // of the catch blocks wrap.
            this.signature.initSign((PrivateKey) key);
        }
		catch (NoSuchAlgorithmException ex)
		{
            throw new XMLSignatureException(ex.getLocalizedMessage());
        }
		catch (NoSuchProviderException ex)
		{
            throw new XMLSignatureException(ex.getLocalizedMessage());
        }
		catch (InvalidKeyException ex)
		{
            throw new XMLSignatureException(ex.getLocalizedMessage());
        }
    }

    @Override
    protected void engineInitSign(Key key, SecureRandom sr) throws XMLSignatureException {
        try
		{
            // The single-argument form picks the instance for the key, which then takes sr.
            this.engineInitSign(key);
            this.signature.initSign((PrivateKey) key, sr);
        }
		catch (InvalidKeyException ex)
		{
            throw new XMLSignatureException(ex.getLocalizedMessage());
        }
    }

    @Override
    protected void engineInitSign(Key key, AlgorithmParameterSpec aps) throws XMLSignatureException {
        // Initialises from the key alone, as the one-argument form does, and aps is not passed to
        // the instance; any parameters have to be set through engineSetParameter after this call.
        this.engineInitSign(key);
    }

    @Override
    protected byte[] engineSign() throws XMLSignatureException {
        byte result[] = null;
        try
		{
            result = this.signature.sign();
        }
		catch (SignatureException ex)
		{
            throw new XMLSignatureException(ex.getMessage());
        }
        return result;
    }

    @Override
    protected void engineInitVerify(Key key) throws XMLSignatureException {
        try
		{
            // Only the SHA1WITHRSA instance verifies, so it comes back after a token key signed.
            this.signature = Signature.getInstance(SIGN_ALG_NAME, "IOLA");
            this.signature.initVerify((PublicKey) key);
        }
		catch (NoSuchAlgorithmException ex)
		{
            throw new XMLSignatureException(ex.getMessage());
        }
		catch (NoSuchProviderException ex)
		{
            throw new XMLSignatureException(ex.getMessage());
        }
		catch (InvalidKeyException ex)
		{
            throw new XMLSignatureException(ex.getMessage());
        }
    }

    @Override
    protected boolean engineVerify(byte[] bytes) throws XMLSignatureException {
        boolean result = false;
        try
		{
            // verify returns false for a signature that does not match, and throws only when the
            // bytes cannot be processed or the instance is not set up for verifying.
            result = this.signature.verify(bytes);
        }
		catch (SignatureException ex)
		{
            throw new XMLSignatureException(ex.getMessage());
        }
        return result;
    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec aps) throws XMLSignatureException {
        try
		{
            // Parameters go to the current instance, and every init builds a new one, so
            // parameters only take effect when set after the init they are meant for.
            this.signature.setParameter(aps);
        }
		catch (InvalidAlgorithmParameterException ex)
		{
            throw new XMLSignatureException(ex.getMessage());
        }
    }

    /** @inheritDoc */
    protected void engineSetHMACOutputLength(int length) throws XMLSignatureException {
        throw new UnsupportedOperationException("Not supported yet.");
    }



    /**
     * Class RSAWithSHA1
     */
    public static class RSAWithSHA1 extends SignatureRSA {

        /** Field URI */
        public static final String _URI = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha1";

        /**
         * Constructor RSAWithSHA1
         *
         * @throws NoSuchAlgorithmException
         */
        public RSAWithSHA1() throws NoSuchAlgorithmException, NoSuchProviderException
		{
        }

        /**
         * Method engineGetURI
         *
         * @inheritDoc
         */
        @Override
        public String engineGetURI() {
            // Returns the same string as SignatureRSA.URI. The public no-argument constructor
            // above runs the package-private parent constructor through its implicit super call,
            // so this class gets the same IOLA SHA1WITHRSA setup.
            return RSAWithSHA1._URI;
        }

    }

}
