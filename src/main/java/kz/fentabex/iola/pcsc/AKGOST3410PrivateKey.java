/*
 * Refers to a private key on a token by the token and a one-byte key id, without key bytes, and
 * reports algorithm ECGOST34310 in format PKCS#15.
 */
package kz.fentabex.iola.pcsc;

import java.security.PrivateKey;

import kz.fentabex.iola.pcsc.tokens.AKToken;

public class AKGOST3410PrivateKey implements PrivateKey {
  private byte keyId;
  private AKToken token;

  public AKGOST3410PrivateKey(AKToken token, byte keyId) {
    this.keyId = keyId;
    this.token = token;
  }

  public String getAlgorithm() {
    return "ECGOST34310";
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

  @Override
  public String toString() {
    // Masking with 0xff stops sign extension, so key id (byte)0xA3 gives "a3" and not "ffffffa3".
    // Key id 0x05 gives "5", which is padded to "05" below.
    String ret = Integer.toHexString(0xff&keyId);
    return ret.length() == 1 ? "0" + ret : ret;
  }

}
