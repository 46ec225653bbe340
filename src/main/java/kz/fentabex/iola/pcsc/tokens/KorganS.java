/*
 * Drives a PIN-protected hardware token through a native library: it opens the device by a serial
 * decoded from the hex token name, checks the PIN, then generates RSA and GOST key pairs, exports
 * public keys, signs hashes and stores or reads certificates. Each algorithm family has five key
 * slots, tracked in a small text file on the device that generation, alias listing, certificate
 * import and public-key matching all read and rewrite through readKeysInfo, writeKeysInfo and the
 * inner KeysInfo parser. Aliases are the algorithm name, the slot digit and the token id, such as
 * "RSA2" followed by tokenId, and getKeyIdFromAlias recovers the digit from the character just
 * before the token id. The constructor must succeed, leaving a valid device handle, before any
 * other call, and disconnect closes that handle.
 */
package kz.fentabex.iola.pcsc.tokens;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.smartcardio.CardException;

import kz.obsaren.asn1.ASN1InputStream;
import kz.obsaren.asn1.DERBitString;
import kz.obsaren.asn1.DERInteger;
import kz.obsaren.asn1.DERSequence;
import kz.obsaren.asn1.x509.SubjectPublicKeyInfo;
import kz.obsaren.jce.provider.IolaProvider;
import kz.obsaren.util.encoders.Hex;
import kz.fentabex.iola.exception.IOLACardException;
import kz.fentabex.iola.exception.KorganSException;
import kz.fentabex.iola.pcsc.AKGOST3410PrivateKey;
import kz.fentabex.iola.pcsc.AKGOST3410PublicKey;
import kz.fentabex.iola.pcsc.AKRSAPrivateKey;
import kz.fentabex.jni.KorganSFinder;
import kz.fentabex.jni.KorganSLib;

public class KorganS extends AKToken {

    /**
     * Holds the simple class name, passed as the source argument to every exception thrown here.
     */
    final static String CN = KorganS.class.getSimpleName();
    /**
     * -1 means no device is open; load replaces it with the native handle, and the constructor
     * checks it to decide whether to close the device on failure.
     */
    private int devHandle = -1;
    /**
     * Device file names for the two slot tables; each is copied into a zero-padded 32-byte name
     * buffer before a native call.
     */
    public static final String RSA_KEYS_INFO_ALIAS = "rsa_keys_info";
    public static final String GOST_KEYS_INFO_ALIAS = "gost_keys_info";
    /**
     * Starting content for a slot table: 25 characters that KeysInfo reads as five 5-character
     * records, each a four-digit key length followed by a one-digit certificate flag, so every
     * slot starts free.
     */
    public static final String EMPTY_KEYS_INFO = "0000000000000000000000000";

    /**
     * The device is opened before the PIN is checked, because verifyPin needs the device handle
     * set by load. If either fails once the device is open, the device is closed again.
     */
    public KorganS(String tName, String pin) throws IOLACardException {
        super(tName, pin);
        // tokenId is the suffix of every alias built here and is what getKeyIdFromAlias searches
        // for, so it must match the name the device was opened with.
        this.tokenId = tName;
        try {
            load();
            verifyPin(pin);
        } catch (IOLACardException ex) {
            if (getDevHandle() != -1) {
                disconnect();
            }
            // The original exception is rethrown after cleanup, so callers see the load or PIN
            // failure rather than anything from closing.
            throw ex;
        }
    }

    /**
     * Opens the device and makes sure both slot tables exist on it, creating empty ones where the
     * read reports return code 0.
     */
    private void load() throws IOLACardException {
        debugOut("Start opening the device...");

        try {
            // The serial is the hex-decoded token name (see getSerial); a handle of -1 from the
            // native library means the open failed.
            this.setDevHandle(getKorganSLib().nativeOpenDevice(getSerial()));
            if (this.getDevHandle() == -1) {
                throw new KorganSException(KorganSException.IDCCodes.NATIVEFUNCTIONEXCEPTION.name(), CN, "nativeOpenDevice", "KorganS retDevHandle: " + (-1), null);
            }
        } catch (UnsatisfiedLinkError ex) {
            throw new KorganSException(KorganSException.IDCCodes.LIBEXCEPTION.name(), CN, "Libs not found", ex.getMessage(), null);
        }
        try {
            this.readKeysInfo("RSA");
        } catch (IOLACardException ex) {
            // The match relies on the "KorganS retCode: " text that readKeysInfo puts in its
            // message; for any other failure the file is left alone and load carries on.
            if (ex.getMessage().contains("KorganS retCode: 0")) {
                debugOut("  The device is empty... Creating new RSAKesyInfo file. ");
                this.writeKeysInfo(EMPTY_KEYS_INFO.getBytes(), "RSA");
            }
        }

        try {
            // Same handling as for the RSA table, applied to the GOST table.
            this.readKeysInfo("GOST");
        } catch (IOLACardException ex) {
            if (ex.getMessage().contains("KorganS retCode: 0")) {
                debugOut("  The device is empty... Creating new GOSTKesyInfo file. ");
                this.writeKeysInfo(EMPTY_KEYS_INFO.getBytes(), "GOST");
            }
        }
        debugOut("Finish opening the device successfully.");
    }

    @Override
    public byte generateKeyPair(String algName, String alias, boolean isXch, int keyLength) throws IOLACardException {
        byte ret;
        if (algName.equals("GOST")) {
            ret = genKeyPairGOST(keyLength);
        } else if (algName.equals("RSA")) {
            ret = genKeyPairRSA(alias, isXch, keyLength);
        } else {
            throw new KorganSException(null, CN, "Algorithm not found", null);
        }
        return ret;
    }

    private byte genKeyPairRSA(String alias, boolean isXch, int keyLength) throws IOLACardException {
        // The current table is read first so a free slot can be picked and the updated table
        // written back in full.
        KeysInfo rsaKeysInfo = new KeysInfo(readKeysInfo("RSA"));
        debugOut("  Start RSA key pair generation...");
        byte ret = 0;
        // A slot counts as free only when both its key length and its certificate flag are zero.
        if (rsaKeysInfo.hasNextIndex()) {
            // For example, with slots 0 and 1 in use the free slot is 2, and 2 is returned as the
            // key id.
            int nextIndex = rsaKeysInfo.getNextIndex();
            ret = (byte) nextIndex;
            try {
                // The PIN goes to the native library as its default-charset bytes with twice its
                // character count as the length; every native call in this class passes it the
                // same way.
                int retcode = getKorganSLib().nativeGenerateRsaKeyID(this.getDevHandle(), nextIndex, pin.getBytes(), pin.length() * 2, 0);
                // Native calls here return 1 on success; any other value becomes an exception
                // carrying that code.
                if (retcode != 1) {
                    throw new KorganSException(KorganSException.IDCCodes.NATIVEFUNCTIONEXCEPTION.name(), CN, "nativeGenerateRsaKey", "KorganS retCode: " + (retcode), null);
                }
                // Recording 2048 marks the slot as used for later reads; getPublicKeyRSA also
                // sizes its modulus buffer from this stored value, giving 256 bytes.
                rsaKeysInfo.setKeyLength(nextIndex, 2048);
                this.writeKeysInfo(rsaKeysInfo.toString().getBytes(), "RSA");
            } catch (UnsatisfiedLinkError ex) {
                throw new KorganSException(KorganSException.IDCCodes.LIBEXCEPTION.name(), CN, "Libs not found", ex.getMessage(), null);
            }
            rsaKeysInfo.setKeyLength(nextIndex, 2048);
            this.writeKeysInfo(rsaKeysInfo.toString().getBytes(), "RSA");
            debugOut("  Finish RSA key pair generation succesfully, with public key length: " + keyLength);
        } else {
            // Reached when all five slots have a non-zero length or certificate flag.
            throw new KorganSException(KorganSException.IDCCodes.DEVICEFULLEXCEPTION.name(), CN, "", "RSA Key container is full !", null);
        }
        return ret;
    }

    private void writeKeysInfo(byte[] keysInfo, String alg) throws IOLACardException {
        // Native names are fixed 32-byte buffers: the name bytes are copied in and the rest stays
        // zero, while a name of 32 bytes or more is cut to its first 32.
        byte[] name = new byte[32];
        String infoAlias = null;
        // Any value other than "RSA", compared case-insensitively, selects the GOST table.
        if (alg.equalsIgnoreCase("RSA")) {
            infoAlias = RSA_KEYS_INFO_ALIAS;
        } else {
            infoAlias = GOST_KEYS_INFO_ALIAS;
        }
        if (infoAlias.getBytes().length < 32) {
            System.arraycopy(infoAlias.getBytes(), 0, name, 0, infoAlias.getBytes().length);
        } else {
            System.arraycopy(infoAlias.getBytes(), 0, name, 0, 32);
        }
        int retcode;
        try {
            retcode = getKorganSLib().nativeImportFile(this.getDevHandle(), keysInfo, keysInfo.length, name, pin.getBytes(), pin.length() * 2);
            if (retcode != 1) {
                throw new KorganSException(KorganSException.IDCCodes.NATIVEFUNCTIONEXCEPTION.name(), CN, "writeRSAKeyLength -> nativeImportFile", "KorganS retCode: " + (retcode), null);
            }
        } catch (UnsatisfiedLinkError ex) {
            throw new KorganSException(KorganSException.IDCCodes.LIBEXCEPTION.name(), CN, "Libs not found", ex.getMessage(), null);
        }
    }

    /**
     * Returns the raw table text that KeysInfo parses; its exact message format on failure matters
     * to load.
     */
    private String readKeysInfo(String alg) throws IOLACardException {
        byte[] name = new byte[32];
        String infoAlias = null;
        if (alg.equalsIgnoreCase("RSA")) {
            infoAlias = RSA_KEYS_INFO_ALIAS;
        } else {
            infoAlias = GOST_KEYS_INFO_ALIAS;
        }
        if (infoAlias.getBytes().length < 32) {
            System.arraycopy(infoAlias.getBytes(), 0, name, 0, infoAlias.getBytes().length);
        } else {
            System.arraycopy(infoAlias.getBytes(), 0, name, 0, 32);
        }
        int retcode;
        // The native call reports the number of bytes actually written in element 0 of this array.
        int[] keysInfoLength = new int[2];
        // A 25-character table fits well inside this 100-byte buffer.
        byte[] keysInfo = new byte[100];
        try {
            retcode = getKorganSLib().nativeExportFile(this.getDevHandle(), keysInfo, keysInfoLength, name, pin.getBytes(), pin.length() * 2);
            if (retcode != 1) {
                // load looks for the "KorganS retCode: " text in this message to decide that the
                // table is missing, so rewording it changes that detection.
                throw new KorganSException(KorganSException.IDCCodes.NATIVEFUNCTIONEXCEPTION.name(), CN, "readKeysInfo -> nativeExportFile", "readKeysInfo -> nativeExportFile : KorganS retCode: " + (retcode), null);
            }
        } catch (UnsatisfiedLinkError ex) {
            throw new KorganSException(KorganSException.IDCCodes.LIBEXCEPTION.name(), CN, "Libs not found", ex.getMessage(), null);
        }
        // Only the reported byte count is kept, so leftover buffer bytes never reach the KeysInfo
        // parser.
        byte[] keysInfoResult = new byte[keysInfoLength[0]];
        System.arraycopy(keysInfo, 0, keysInfoResult, 0, keysInfoLength[0]);
        return new String(keysInfoResult);
    }

    private byte genKeyPairGOST(int keyLength) throws IOLACardException {
        // Slot selection works as in the RSA path, but against the separate GOST table.
        KeysInfo gostKeysInfo = new KeysInfo(readKeysInfo("GOST"));
        debugOut("  Start GOST key pair generation...");
        byte ret = 0;
        if (gostKeysInfo.hasNextIndex()) {
            int nextIndex = gostKeysInfo.getNextIndex();
            ret = (byte) nextIndex;
            int retcode;
            try {
                retcode = getKorganSLib().nativeGenerateGOSTKeyID(this.getDevHandle(), nextIndex, 256, pin.getBytes(), pin.length() * 2);
                if (retcode != 1) {
                    throw new KorganSException(KorganSException.IDCCodes.NATIVEFUNCTIONEXCEPTION.name(), CN, "nativeGenerateGOSTKey", "KorganS retCode: " + (retcode), null);
                }
            } catch (UnsatisfiedLinkError ex) {
                throw new KorganSException(KorganSException.IDCCodes.LIBEXCEPTION.name(), CN, "Libs not found", ex.getMessage(), null);
            }
            // Only "greater than zero" is tested for this stored length in getAliases and
            // getSuitablePublicKeyIndex, so its exact value matters only for the table text.
            gostKeysInfo.setKeyLength(nextIndex, 512);
            this.writeKeysInfo(gostKeysInfo.toString().getBytes(), "GOST");
            debugOut("  Finish GOST key pair generation succesfully, with public key length: 512");
        } else {
            throw new KorganSException(KorganSException.IDCCodes.DEVICEFULLEXCEPTION.name(), CN, "", "GOST Key container is full...", null);
        }
        return ret;
    }

    @Override
    public byte[] getPublicKey(String algName, byte keyId) throws CardException {
        byte[] ret = null;
        if (algName.equals("GOST")) {
            ret = getPublicKeyGOST(keyId);
        } else if (algName.equals("RSA")) {
            ret = getPublicKeyRSA(keyId);
        }
        return ret;
    }

    /**
     * Returns only the modulus bytes; the exponent is filled by the native call into its own
     * buffer and not returned.
     */
    private byte[] getPublicKeyRSA(byte keyId) throws CardException {
        try {
            int retcode;
            int index = keyId;
            KeysInfo rsaKeysInfo = new KeysInfo(readKeysInfo("RSA"));
            // The buffer size follows the stored bit length: 2048 gives 256 bytes, and a free slot
            // with length 0 gives an empty buffer.
            int keyLength = rsaKeysInfo.getKeyLength(index);
            byte[] modulus = new byte[keyLength / 8];
            byte[] exponent = new byte[32];
            retcode = getKorganSLib().nativeRSAExportPublicKeyID(this.getDevHandle(), index, modulus, exponent, pin.getBytes(), pin.length() * 2);
            if (retcode != 1) {
                throw new CardException("getKorganSLib().nativeRSAExportPublicKey, retCode: " + retcode);
            }
            return modulus;
        } catch (IOLACardException ex) {
            throw new CardException(ex);
        } catch (UnsatisfiedLinkError ex) {
            throw new CardException(ex);
        }
    }

    /**
     * Exports the two coordinates into 68-byte buffers and keeps the first 32 bytes of each,
     * returning 64 bytes with X at 0 to 31 and Y at 32 to 63; it never consults the slot table.
     */
    private byte[] getPublicKeyGOST(byte keyId) throws CardException {
        int retcode;
        int index = keyId;

        byte[] publicKey = new byte[64];
        byte[] qX = new byte[68];
        byte[] qY = new byte[68];
        try {
            retcode = getKorganSLib().nativeGOSTExportPublicKeyID(this.getDevHandle(), index, 256, qX, qY, pin.getBytes(), pin.length() * 2);
            if (retcode != 1) {
                throw new CardException("getKorganSLib().nativeGOSTExportPublicKey retCode: " + retcode);
            }
        } catch (UnsatisfiedLinkError ex) {
            throw new CardException(ex);
        }
        System.arraycopy(qX, 0, publicKey, 0, 32);
        System.arraycopy(qY, 0, publicKey, 32, 32);
        return publicKey;
    }

    @Override
    public void setCertificate(String alias, byte[] certificate) throws IOLACardException {
        debugOut("  Start importing X509Certificate...");
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(certificate);
            CertificateFactory cf = CertificateFactory.getInstance("X.509", new IolaProvider());
            X509Certificate x509Certificate = (X509Certificate) cf.generateCertificate(stream);
            importBase64Certificate(certificate, getSuitablePublicKeyIndex(x509Certificate));
        } catch (IOException ex) {
            throw new IOLACardException(KorganSException.IDCCodes.X509EXCEPTION.name(), CN, "setCertificate", ex.getMessage(), null);
        } catch (CardException ex) {
            throw new IOLACardException(IOLACardException.ICCodes.CARDEXCEPTION.name(), CN, "setCertificate", ex.getMessage(), null);
        } catch (CertificateException ex) {
            throw new IOLACardException(KorganSException.IDCCodes.X509EXCEPTION.name(), CN, "setCertificate", ex.getMessage(), null);
        }
        debugOut("  Finish importing X509Certificate successfully.");
    }

    /**
     * Stores the certificate under the given alias and then sets that slot's certificate flag in
     * the matching table; a name containing "RSA" selects the RSA table and anything else the GOST
     * table.
     */
    public boolean importBase64Certificate(byte[] certificate, String certificateName)
            throws KorganSException, IOLACardException {
        int retcode;
        String alg = null;
        if (certificateName.contains("RSA")) {
            alg = "RSA";
        } else {
            alg = "GOST";
        }
        byte[] name = new byte[32];

        // The alias is copied into a 32-byte zero-padded name, the same layout the slot-table file
        // names use.
        if (certificateName.getBytes().length < 32) {
            System.arraycopy(certificateName.getBytes(), 0, name, 0, certificateName.getBytes().length);
        } else {
            System.arraycopy(certificateName.getBytes(), 0, name, 0, 32);
        }
        try {
            retcode = getKorganSLib().nativeImportCert(this.getDevHandle(), certificate, certificate.length, name);
            if (retcode != 1) {
                throw new KorganSException(KorganSException.IDCCodes.NATIVEFUNCTIONEXCEPTION.name(), CN, "importBase64Certificate -> nativeImportCert", "importBase64Certificate -> nativeImportCert : KorganS retCode: " + (retcode), null);
            }
        } catch (UnsatisfiedLinkError ex) {
            throw new KorganSException(KorganSException.IDCCodes.LIBEXCEPTION.name(), CN, "Libs not found", ex.getMessage(), null);
        }
        if (alg != null) {
            KeysInfo keysInfo = new KeysInfo(readKeysInfo(alg));
            // The slot digit comes from the alias, and setting the flag keeps getNextIndex from
            // handing this slot out even if its length were zero.
            keysInfo.setCertExists(getKeyIdFromAlias(certificateName), true);
            writeKeysInfo(keysInfo.toString().getBytes(), alg);
        }
        return true;
    }

    /**
     * Reads the certificate stored under the given name into an 8000-byte buffer and returns a
     * copy cut to the length the native call reports.
     */
    public byte[] exportBase64Certificate(String certificateName) throws IOLACardException {
        int retcode;
        int[] certLen = new int[2];
        byte[] name = new byte[32];
        if (certificateName.getBytes().length < 32) {
            System.arraycopy(certificateName.getBytes(), 0, name, 0, certificateName.getBytes().length);
        } else {
            System.arraycopy(certificateName.getBytes(), 0, name, 0, 32);
        }
        byte[] certificate = new byte[8000];
        try {
            retcode = getKorganSLib().nativeExportCert(this.getDevHandle(), certificate, certLen, name);
            if (retcode != 1) {
                throw new KorganSException(KorganSException.IDCCodes.NATIVEFUNCTIONEXCEPTION.name(), CN, "exportBase64Certificate -> nativeExportCert", "exportBase64Certificate -> nativeExportCert : KorganS retCode: " + (retcode), null);
            }
        } catch (UnsatisfiedLinkError ex) {
            throw new KorganSException(KorganSException.IDCCodes.LIBEXCEPTION.name(), CN, "Libs not found", ex.getMessage(), null);
        }
        byte[] certificateResult = new byte[certLen[0]];
        System.arraycopy(certificate, 0, certificateResult, 0, certLen[0]);
        return certificateResult;

    }

    /**
     * Walks the stored certificate names from index 0 until the native call returns something
     * other than 1, printing each name followed by its index; nothing is returned.
     */
    public void getKeyList() {
        String value;
        int certIndex = 0;
        int retcode;
        byte[] certNameOut = new byte[32];
        while ((retcode = getKorganSLib().nativeEnumerateCert(this.getDevHandle(), certIndex, certNameOut)) == 1) {
            value = new String(certNameOut);
            System.out.println(value + certIndex);
            certIndex++;
        }
    }

    /**
     * The token name must be a hex string; for example, "0A1B" decodes to the two serial bytes
     * 0x0A and 0x1B.
     */
    public byte[] getSerial() {
        return Hex.decode(getTName());
    }

    /**
     * Returns the shared native library instance, or null after printing the stack trace when it
     * cannot be obtained.
     */
    public KorganSLib getKorganSLib() {
        try {
            return KorganSLib.getInstance();
        } catch (KorganSException kse) {
            kse.printStackTrace();
        }
        return null;
    }

    public int getDevHandle() {
        return devHandle;
    }

    public void setDevHandle(int devHandle) {
        this.devHandle = devHandle;
    }

    @Override
    public void disconnect() {
        debugOut("Start closing device...");
        int retcode = getKorganSLib().nativeCloseDevice(this.getDevHandle());
        if (retcode != 1) {
            System.out.println(getKorganSLib().nativeGetLastErrorMsg(retcode, 0));
        }
        debugOut("Finish closing device succesfully.");
    }

    @Override
    protected void verifyPin(String pin) throws IOLACardException {
        debugOut("  Start verifying password...");
        try {
            int retcode = getKorganSLib().nativeVerifyPassword(getDevHandle(), pin.getBytes(), pin.length() * 2);
            if (retcode != 1) {
                throw new KorganSException(IOLACardException.ICCodes.VERIFYPIN.name(), CN, "verifyPin", "KorganS retCode: " + (retcode), null);
            }
        } catch (UnsatisfiedLinkError ex) {
            throw new KorganSException(KorganSException.IDCCodes.LIBEXCEPTION.name(), CN, "Libs not found", ex.getMessage(), null);
        }
        debugOut("  Finish verifying password successfully.");
    }

    @Override
    public byte[] sign(String algName, byte[] data, byte keyId) throws CardException {
        byte[] ret = null;
        if (algName.equals("GOST")) {
            ret = signGOST(data, keyId);
        } else if (algName.equals("RSA")) {
            ret = signRSA(data, keyId);
        }
        return ret;
    }

    /**
     * Uses the slot's RSA key; the signature buffer is sized from a fixed 2048 bits, 256 bytes,
     * and the hash is passed with a declared length of 20 bytes.
     */
    private byte[] signRSA(byte[] hashData, byte keyId) throws CardException {
        debugOut("  Start signing RSA...");
        int keyLength = 2048;
        try {
            byte[] signature;
            int retcode;
            int index = keyId;
            signature = new byte[keyLength / 8];
            retcode = getKorganSLib().nativeSignRSAinPKSC1ID(this.getDevHandle(), index, hashData, 20, signature, pin.getBytes(), pin.length() * 2);
            if (retcode != 1) {
                throw new CardException("Error code " + getKorganSLib().nativeGetLastErrorMsg(retcode, 0));
            }
            debugOut("  Finish sigining RSA successfully.");
            return signature;
        } catch (UnsatisfiedLinkError ex) {
            throw new CardException(ex);
        }
    }

    /**
     * Signs a 32-byte hash; each 68-byte result buffer contributes its first 32 bytes, so the
     * returned 64 bytes are the first part followed by the second.
     */
    private byte[] signGOST(byte[] hashData, byte keyId) throws CardException {
        debugOut("  Start signing GOST...");
        int retcode;
        int index = keyId;
        byte[] signedResOne = new byte[68];
        byte[] signedResTwo = new byte[68];
        byte[] signedFinalRes = new byte[64];
        try {
            retcode = getKorganSLib().nativeGOSTSignHashID(this.getDevHandle(), index, hashData, 32,
                    signedResOne, signedResTwo, pin.getBytes(), pin.length() * 2);
            if (retcode != 1) {
                System.out.println("Error code " + getKorganSLib().nativeGetLastErrorMsg(retcode, 0));
                throw new CardException("Error code " + getKorganSLib().nativeGetLastErrorMsg(retcode, 0));
            }
            System.arraycopy(signedResOne, 0, signedFinalRes, 0, 32);
            System.arraycopy(signedResTwo, 0, signedFinalRes, 32, 32);
            debugOut("  Finish sigining GOST successfully.");
            return signedFinalRes;
        } catch (UnsatisfiedLinkError ex) {
            throw new CardException(ex);
        }
    }

    @Override
    public byte[] getCertificate(String alias) throws IOLACardException {
        debugOut("  Start reading X509Certificate...");
        byte[] ret = exportBase64Certificate(alias);
        debugOut("  Finish reading X509Certificate successfully.");
        return ret;
    }

    @Override
    public Set getAliases() throws IOLACardException {
        debugOut("  Start reading aliases...");
        Set<String> aliases = new HashSet<String>();
        KeysInfo rsaKeysInfo = new KeysInfo(readKeysInfo("RSA"));
        KeysInfo gostKeysInfo = new KeysInfo(readKeysInfo("GOST"));
        // Slots whose certificate flag is set but whose length is zero produce no alias.
        for (int i = 0; i < 5; i++) {
            if (rsaKeysInfo.getKeyLength(i) > 0) {
                aliases.add("RSA" + i + tokenId);
            }
            if (gostKeysInfo.getKeyLength(i) > 0) {
                aliases.add("GOST" + i + tokenId);
            }
        }
        debugOut("  Finish reading aliases successfully.");
        return aliases;
    }

    @Override
    public PrivateKey getKey(String alias) throws IOLACardException {
        PrivateKey ret = null;
        // The slot digit is parsed before the algorithm check, so an alias without tokenId fails
        // here with StringIndexOutOfBoundsException.
        Byte id = getKeyIdFromAlias(alias);
        if (alias.contains("RSA")) {
            ret = new AKRSAPrivateKey(this, id);
        } else if (alias.contains("GOST")) {
            ret = new AKGOST3410PrivateKey(this, id);
        }
        return ret;
    }

    @Override
    public byte[] getRandom(int lc) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private void debugOut(String s) {
        System.out.println("[KORGAN S]> " + s);
    }

    /**
     * Parsed slot table: row 0 holds each slot's key length and row 1 its certificate flag, for
     * slots 0 to 4.
     */
    class KeysInfo {

        int[][] info = new int[2][5];

        /**
         * Input must be at least 25 characters of digits; each record is four length digits then
         * one flag digit, so "20480" reads as length 2048 with no certificate, and short or
         * non-numeric input throws.
         */
        public KeysInfo(String input) {
            for (int i = 0; i < 5; i++) {
                String subStrLength = input.substring(5 * i, 5 * i + 4);
                this.info[0][i] = Integer.parseInt(subStrLength);
                String subStrExists = input.substring(5 * i + 4, 5 * i + 5);
                this.info[1][i] = Integer.parseInt(subStrExists);
            }
        }

        public int getKeyLength(int index) {
            // Out-of-range indexes read as length 0, the same as a free slot.
            if (index >= 0 && index <= 4) {
                return this.info[0][index];
            }
            return 0;
        }

        public void setKeyLength(int index, int keyLength) {
            if (index >= 0 && index <= 4) {
                this.info[0][index] = keyLength;
            }
        }

        public boolean isCertExists(int index) {
            if (index >= 0 && index <= 4) {
                // Any non-zero flag digit counts as a stored certificate.
                return !(this.info[1][index] == 0);
            }
            return false;
        }

        public void setCertExists(int index, boolean exists) {
            if (index >= 0 && index <= 4) {
                this.info[1][index] = exists ? 1 : 0;
            }
        }

        /**
         * Returns the lowest free slot; callers here test hasNextIndex first so the throw is
         * normally not reached.
         */
        public int getNextIndex() throws KorganSException {
            for (int i = 0; i < 5; i++) {
                if (this.info[0][i] == 0 && this.info[1][i] == 0) {
                    return i;
                }
            }
            throw new KorganSException(KorganSException.IDCCodes.OTHEREXCEPTION.name(), this.getClass().getSimpleName(), "", "The device is full", null);
        }

        public boolean hasNextIndex() {
            for (int i = 0; i < 5; i++) {
                if (this.info[0][i] == 0 && this.info[1][i] == 0) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            String ret = "";
            for (int i = 0; i < 5; i++) {
                ret += getStringValue(this.info[0][i]) + String.valueOf(this.info[1][i]);
            }
            return ret;
        }

        /**
         * Left-pads to four digits and keeps the first four characters, so 512 becomes "0512" and
         * 12345 would become "1234".
         */
        private String getStringValue(int value) {
            String ret = String.valueOf(value);
            while (ret.length() < 4) {
                ret = "0" + ret;
            }
            return ret.substring(0, 4);
        }
    }

    public void deleteCertificateEntry(String alg) throws IOLACardException {
    }
    
    /**
     * Reads the single character just before the last occurrence of tokenId; with tokenId "0A1B",
     * "GOST30A1B" gives 3. Only one-digit slots 0 to 9 fit this layout.
     */
    private Byte getKeyIdFromAlias(String alias) {
        int index = alias.lastIndexOf(tokenId);
        Integer intId = Integer.parseInt(alias.substring(index - 1, index));
        return intId.byteValue();
    }

    /**
     * Finds the token slot whose public key equals the certificate's and returns its alias,
     * throwing when none matches.
     */
    public String getSuitablePublicKeyIndex(X509Certificate x509Certificate)
            throws IOLACardException, CardException, IOException {
        byte[] publicKeyBytes = null;
        ASN1InputStream asnInputStream = 
                new ASN1InputStream(
                new ByteArrayInputStream(x509Certificate.getPublicKey().getEncoded()));
        // The encoded key is a SubjectPublicKeyInfo sequence: element 0 is the algorithm
        // identifier and element 1 the key bit string.
        DERSequence pkSequence = (DERSequence) asnInputStream.readObject();
        // Only RSA keys and this GOST key OID are recognized. The algorithm of the certificate's
        // own key, whatever its issuer signed it with, chooses which key family to search.
        if (x509Certificate.getPublicKey().getAlgorithm().equals("RSA")) {
            debugOut("  Importing RSA X509Certificate...");
            SubjectPublicKeyInfo subjectPublicKeyInfo = new SubjectPublicKeyInfo(pkSequence);
            asnInputStream = new ASN1InputStream(
                    new ByteArrayInputStream(subjectPublicKeyInfo.getPublicKeyData().getBytes()));            
            // The bit string of an RSA key holds the modulus and exponent sequence; element 0, the
            // modulus, becomes a hex string for comparison.
            pkSequence = (DERSequence) asnInputStream.readObject();
            String inPkStr = ((DERInteger) pkSequence.getObjectAt(0)).getValue().toString(16);
            KeysInfo keysInfo = new KeysInfo(readKeysInfo("RSA"));
            for (int i = 0; i < 5; i++) {
                // Only used slots are exported, since a free slot would give an empty modulus
                // buffer.
                if (keysInfo.getKeyLength(i) > 0) {
                    byte id = (byte) i;
                    String akPKStr = Hex.encodeStr(getPublicKeyRSA(id));
                    if (inPkStr.equalsIgnoreCase(akPKStr)) {
                        return "RSA" + i + tokenId;
                    }
                }
            }
        } else if (x509Certificate.getPublicKey().getAlgorithm().equals("1.3.6.1.4.1.6801.1.5.8")) {
            debugOut("  Importing GOST X509Certificate...");
            //in Gost Algorithm
            publicKeyBytes = ((DERBitString) pkSequence.getObjectAt(1)).getBytes();
            String inPkStr = Hex.encodeStr(publicKeyBytes);
            KeysInfo keysInfo = new KeysInfo(readKeysInfo("GOST"));
            for (int i = 0; i < 5; i++) {
                if (keysInfo.getKeyLength(i) > 0) {
                    byte id = (byte) i;
                    // The token's key is re-encoded through AKGOST3410PublicKey so both sides are
                    // taken from the same SubjectPublicKeyInfo layout.
                    PublicKey akPk = new AKGOST3410PublicKey(getPublicKeyGOST(id));
                    asnInputStream = new ASN1InputStream(new ByteArrayInputStream(akPk.getEncoded()));
                    pkSequence = (DERSequence) asnInputStream.readObject();
                    String akPKStr = Hex.encodeStr(((DERBitString) pkSequence.getObjectAt(1)).getBytes());
                    if (inPkStr.equalsIgnoreCase(akPKStr)) {
                        return "GOST" + i + tokenId;
                    }
                }
            }
        }
        // Reached when no slot matches or the key algorithm is neither RSA nor the GOST identifier
        // tested above.
        throw new IOLACardException(KorganSException.IDCCodes.CERTPUBLICKEYNOTFOUND.name(), 
                CN, "setCertificate", CN + " -> setCertificate", null);
    }
    /**
     * Manual check: opens the device named by the finder's result with PIN "1" and prints both
     * slot tables to standard error.
     */
    public static void main(String[] args) throws IOLACardException, CardException {
        try {
            String devList = KorganSFinder.findDevices();
            KorganS k = new KorganS(devList,
                    "1");
            System.err.println(k.readKeysInfo("RSA"));
            System.err.println(k.readKeysInfo("GOST"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void deleteEntry(String alias) throws CardException, IOLACardException {
         throw new UnsupportedOperationException("Not supported yet.");
    }
}
