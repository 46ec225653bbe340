/*
 * Builds an X.509 RSA public key from a raw modulus, with the public exponent fixed at 65537.
 * getEncoded DER-encodes the modulus and exponent as a sequence of two INTEGERs and wraps that
 * sequence in a SubjectPublicKeyInfo under the rsaEncryption identifier.
 */
package kz.fentabex.iola.pcsc;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.PublicKey;

import kz.obsaren.asn1.DERInteger;
import kz.obsaren.asn1.DERObjectIdentifier;
import kz.obsaren.asn1.DERSequenceGenerator;
import kz.obsaren.asn1.x509.AlgorithmIdentifier;
import kz.obsaren.asn1.x509.SubjectPublicKeyInfo;

/**
 * X.509 RSA pub key wrapper
 */
public class AKRSAPublicKey implements PublicKey {
	private byte[] modulus;
	private BigInteger publicExponent;
	public AKRSAPublicKey(byte[] modulus)
	{
		// DER INTEGERs are signed, so a modulus whose first byte has its top bit set gets a
		// leading zero byte to stay positive: 0x80 0x12 ... becomes 0x00 0x80 0x12 ....
		if((modulus[0]&0xff) > 0x7f) {
			this.modulus = new byte[modulus.length + 1];
			System.arraycopy(modulus, 0, this.modulus, 1, modulus.length);
		} else this.modulus = modulus;
		publicExponent = BigInteger.valueOf(65537);
	}
	public String getAlgorithm()
	{
		return "RSA";
	}

	public String getFormat()
	{
		return "X.509";
	}

	public byte[] getEncoded()
	{
		byte[] ret = null;
		try {
			ByteArrayOutputStream pkSeqOut = new ByteArrayOutputStream();
			DERSequenceGenerator pkSeqGen = new DERSequenceGenerator(pkSeqOut);
			DERInteger pkModulus = new DERInteger(modulus);
			DERInteger pkPubExp = new DERInteger(publicExponent);
			pkSeqGen.addObject(pkModulus);
			pkSeqGen.addObject(pkPubExp);
			pkSeqGen.close();
			pkSeqOut.close();

			// rsaEncryption

			DERObjectIdentifier oi = new
			DERObjectIdentifier("1.2.840.113549.1.1.1");
			SubjectPublicKeyInfo pkInfo =  new SubjectPublicKeyInfo(new
			      AlgorithmIdentifier(oi), pkSeqOut.toByteArray());
			ret = pkInfo.getDEREncoded();
		} catch (Exception e) {
			// Any encoding failure is printed to stderr, and getEncoded then returns null.
			System.err.println(e.getMessage());
		}
		return ret;
	}
}
