/*
 * Names an RSA private key held on a token by the token and a one-byte key id, with no key bytes;
 * toString prints the id as two lowercase hex digits, so key id 0x0B gives "0b".
 */
package kz.fentabex.iola.pcsc;

import java.security.PrivateKey;

import kz.fentabex.iola.pcsc.tokens.AKToken;

public class AKRSAPrivateKey implements PrivateKey {
	private AKToken token;
	private byte keyId;
	public AKRSAPrivateKey(AKToken token, byte keyId) {
		this.token = token;
		this.keyId = keyId;
	}
	public String getAlgorithm() {
		return "RSA";
	}

	public String getFormat() {
		return "PKCS#15";
	}

	public byte[] getEncoded() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public AKToken getToken() {
		return token;
	}

	public byte getKeyId() {
		return keyId;
	}
	public String toString() {
		String ret = Integer.toHexString(0xff&keyId);
		return ret.length() == 1 ? "0" + ret : ret;
	}
}
