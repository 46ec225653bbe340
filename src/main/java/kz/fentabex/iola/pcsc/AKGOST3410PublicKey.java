/*
 * Wraps raw public key bytes as an X.509 SubjectPublicKeyInfo for algorithm ECGOST34310.
 * getEncoded puts a fixed 16-byte header in front of the key data, places the result under
 * algorithm identifier 1.3.6.1.4.1.6801.1.5.8, and returns the DER bytes.
 */
package kz.fentabex.iola.pcsc;

import java.security.PublicKey;

import kz.obsaren.asn1.DERObjectIdentifier;
import kz.obsaren.asn1.x509.AlgorithmIdentifier;
import kz.obsaren.asn1.x509.SubjectPublicKeyInfo;

public class AKGOST3410PublicKey implements PublicKey {
  private byte[] keyData;

  @SuppressWarnings("LeakingThisInConstructor")
  public AKGOST3410PublicKey(byte[] keyData) {
    this.keyData = keyData;
  }

  public String getAlgorithm() {
    return "ECGOST34310";
  }

  public String getFormat() {
    return "X.509";
  }

  public byte[] getEncoded() {
    // 16-byte header placed in front of the key data
    byte[] tumarHeader = new byte[] { 0x06,0x02,0x00,0x00,
                        0x3A, (byte)0xAA,0x00,0x00,
                        0x00,0x45,0x43,
                        0x31,0x00,0x02,0x00,0x00 };
    int bufferLen = 16;
    // keyDataLen is 64 on both branches, so the buffer is always 16 + 64 = 80 bytes, and only the
    // first 64 key bytes are copied after the header.
    int keyDataLen = keyData.length == 64 ?  keyData.length : 64; // 32 + 32
    bufferLen += keyDataLen;
    byte[] publicKey = new byte[bufferLen];
    System.arraycopy(tumarHeader, 0, publicKey, 0, tumarHeader.length);
    System.arraycopy(keyData, 0, publicKey, tumarHeader.length, keyDataLen);

    DERObjectIdentifier oi = new DERObjectIdentifier("1.3.6.1.4.1.6801.1.5.8");
    SubjectPublicKeyInfo pkInfo =
            new SubjectPublicKeyInfo(new AlgorithmIdentifier(oi), publicKey);
    return pkInfo.getDEREncoded();
  }
}
