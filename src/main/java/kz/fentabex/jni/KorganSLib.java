package kz.fentabex.jni;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import kz.fentabex.iola.exception.KorganSException;

/**
 * JNI bindings to the native KorganS library. The constructor loads the library and every binding
 * is an instance method, so holding a KorganSLib means the load succeeded. Methods that take a
 * handle expect the value returned by nativeOpenDevice.
 */
public class KorganSLib {

    /**
     * KorganSFinder calls this with index 0, 1, 2 and so on, passing an 8-byte buffer each time. A
     * nonzero result means a serial was written into serialNumber, and 0 ends its enumeration.
     */
    public native int nativeFindNextDevice(byte[] serialNumber, int index);

    /**
     * getting a line with the serial number from array of bytes representing
     * the serial number.
     *
     * @param serialNumber Device serial number.
     * @param serialNumberStr String representing the serial number.
     * @return Error code.
     */
    public native int nativeConverSerialToStr(byte[] serialNumber, byte[] serialNumberStr);

    /**
     * Open the device with specified serial number and makes it available.
     *
     * @param serialNumber Device serial number.
     * @return Handle of the opened device. In case of error function ends with
     * 0.
     */
    public native int nativeOpenDevice(byte[] serialNumber);

    /**
     * Retrieve the error message string. This function is overloaded.
     *
     * @param lastError Error code. If set to %NULL, the last error from the
     * stack will be returned.
     * @param lid Lid language of messages.
     * @return Error text.
     */
    public native String nativeGetLastErrorMsg(int lastError, int lid);

    /**
     * Unlike nativeGetLastErrorMsg, which takes an error code and a language id, this takes the
     * device handle from nativeOpenDevice.
     */
    public native int nativeGetLastErrorCode(int handle);

    /**
     * Close the device.
     *
     * @param handle Handle of the opened device.
     * @return Error code.
     */
    public native int nativeCloseDevice(int handle);

    /**
     * Change the password required to login to the system according to the
     * established access mode. The password to the default itself is equal to
     * 1 or 11111111 or 1111111111111111.
     *
     * @param handle Handle of the opened device.
     * @param oldPassword Old password.
     * @param oldPasswordLength Length of old password.
     * @param newPassword New password.
     * @param newPasswordLength Length of new password.
     * @return Error code.
     */
    public native int nativeSetNewPassword(int handle, byte[] oldPassword, int oldPasswordLength, byte[] newPassword, int newPasswordLength);

    /**
     * Verifies the user password according to the established access mode. One
     * factors authentication: Password length of 8 Bytes lengtt. Number of
     * attempts to verify the password: 65535. Two factors authentication:
     * Password length of 16 Bytes length. Number of attempts to verify the
     * password: 16. password.
     *
     * @param handle Handle of the opened device.
     * @param password Password to be verified.
     * @param passwordLength Length of password.
     * @return Error code.
     */
    public native int nativeVerifyPassword(int handle, byte[] password, int passwordLength);

    /**
     * Generates random numbers using an internal physical noise generator.
     *
     * @param buffer Generated random sequence.
     * @param size Length of the buffer.
     * @return Error code.
     */
    public native int nativeGetPhysicalNoise(int handle, byte[] buffer, int size);

    /**
     * Generates an internal GOST private key.
     *
     * @param keyType Key type: 2, 3, 6, 7, 8, 14.
     * @param keyId Generated key id.
     * @param keyIdLength Length of keyId.
     * @return Error code.
     */
    public native int nativeGenerateGOSTKey(int handle, int keyType, byte[] keyId, int keyIdLength);

    /**
     * Computes the public part of the GOST key pair. One factors authentic
     * private key with password of 8 Bytes length Two factors authentic private
     * key with password of 16 Bytes length
     *
     * @param keyId Key ID.
     * @param keyType Key type: 2, 3, 6, 7, 8, 14.
     * @param publicKey Public key.
     * @param keyInfo Public key info.
     * @param keyIdLength Length of key ID.
     * @return Error code.
     */
    public native int nativeGOSTExportPublicKey(int handle, int keyType, byte[] keyId, byte[] publicKey, byte[] keyInfo, int keyIdLength);

    /**
     * Signs hash by key with current password. One factors authentic private
     * key with password of 8 Bytes length Two factors authentic private key
     * with password of 16 Bytes length
     *
     * @param keyType Key type: 2, 3, 6, 7, 8
     * @param keyId Key ID.
     * @param keyIdLength Length of keyId.
     * @param hash Hash of the data for signing.
     * @param signature Signature (R, S).
     * @param publicKey Signer public key.
     * @param hashLength Length of hash.
     * @return Error code.
     */
    public native int nativeGOSTSignHash(int handle, int keyType, byte[] keyId, int keyIdLength, byte[] hash, byte[] signature, byte[] publicKey, int hashLength);

    /**
     * Checks the specified valid private key password. Notary key authentic
     * with public-private key pair One factors authentic private key with
     * password of 8 Bytes length Two factors authentic private key with
     * password of 16 Bytes length
     *
     * @param keyId Generated key id.
     * @param keyIdLength Length of keyId.
     * @param hash Hash of the signed.
     * @param signature Signature (R, S) as well ad encrypted timestamp and
     * notary id (that, according to the algorithm SM3 is provided certificates
     * for the data).
     * @param certificateLength Length of certificate.
     * @param publicKey Public key for verification.
     * @param hashLength Length of hash.
     * @param timestamp Timestamp signature.
     * @param notaryInfo Notary id.
     * @return Error code.
     */
    public native int nativeGOSTNotarizeHash(int handle, byte[] keyId, int keyIdLength, byte[] hash, byte[] signature, int certificateLength, byte[] timestamp, byte[] notaryInfo, byte[] publicKey, int hashLength);

    /**
     * Generates a GOST key pair in the device's slot keyIndex. JNI binds it by its own name, so
     * the library must export a separate entry point for it.
     */
    public native int nativeGenerateGOSTKeyID(int handle, int keyIndex, int keySize, byte[] password, int passwordLength);

    /**
     * Exports the public key of the GOST key in slot keyIndex as its X and Y coordinates.
     */
    public native int nativeGOSTExportPublicKeyID(int handle, int keyIndex, int keySize, byte[] publicKeyX, byte[] publicKeyY, byte[] password, int passwordLength);

    /**
     * Signs the hash with the GOST key in slot keyIndex. It has the parameter types of
     * nativeGOSTSignHash but binds to a different native symbol.
     */
    public native int nativeGOSTSignHashID(int handle, int keyIndex, byte[] hash, int hashLength, byte[] signatureR, byte[] signatureS, byte[] password, int passwordLength);

    /**
     * Takes the parameters of nativeGOSTNotarizeHash with keyIdParent inserted directly after
     * handle.
     */
    public native int nativeGOSTNotarizeHashID(int handle, int keyIdParent, byte[] keyId, int keyIdLength, byte[] hash, byte[] signature, int certificateLength, byte[] timestamp, byte[] notaryInfo, byte[] publicKey, int hashLength);

    /**
     * Writes a certificate to the file system of DIR_ID_DevAutDAT directory on
     * device.
     *
     * @param cert Certificate buffer.
     * @param certId Certificate identifier.
     * @return Error code.
     */
    public native int nativeImportCert(int handle, byte[] cert, int certLength, byte[] certId);

    /**
     * Reads certificate from the file into the buffer on the user machine.
     *
     * @param cert Certificate written to the buffer or performed to compute
     * buffer size.
     * @param certLength Size of certificate buffer.
     * @param certId Certificate identifier.
     * @return Error code.
     */
    public native int nativeExportCert(int handle, byte[] cert, int[] certLength, byte[] certId);

    /**
     * Deletes a certificate from the File System DIR_ID_DevAutDAT directory.
     *
     * @param certId ID of the certificate.
     * @return Error code.
     */
    public native int nativeDeleteCert(int handle, byte[] certId);

    /**
     * Finds certificate
     *
     * @param index Number of elements in the enumeration.
     * @param certId Certificate id.
     * @return Error code.
     */
    public native int nativeEnumerateCert(int handle, int index, byte[] certId);

    /**
     * Generates a key pair of specified type for RSA algorithm.
     *
     * @param keyType Key type: 5
     * @param keyId Generated key id.
     * @param keyIdLength Length of keyId.
     * @param keyUsage Using a generated key:\n For RSA public key: 0 –
     * obligatory two factors authentication, 2 – one factors authentication
     * @return Error code.
     */
    public native int nativeGenerateRsaKey(int handle, int keyType, byte[] keyId, int keyIdLength, int keyUsage);

    /**
     * Exports the RSA public key of specified type.
     *
     * @param keyType Key type: 5
     * @param keyId Key ID.
     * @param publicKey Computed public key.
     * @param keyInfo Array with key info.
     * @param keyIdLength Length of keyId.
     * @return Error code.
     */
    public native int nativeRSAExportPublicKey(int handle, int keyType, byte[] keyId, byte[] publicKey, byte[] keyInfo, int keyIdLength);

    /**
     * Signs a hash using the RSA algorithm.
     *
     * @param keyType Key type: 5
     * @param keyId Key ID.
     * @param keyIdLength Length of keyID.
     * @param hash Hash of signed data.
     * @param signature Computed signature.
     * @param hashLength Length of hash.
     * @return Error code.
     */
    public native int nativeSignRSA(int handle, int keyType, byte[] keyId, int keyIdLength, byte[] hash, byte[] signature, int hashLength);

    /**
     * Verifies the RSA signature.
     *
     * @param keyType Key type: 5
     * @param keyId Key ID.
     * @param keyIdLength Length of keyId.
     * @param hash Hash to be verified.
     * @param signature Signature to be verified.
     * @param publicKey Signer public key.
     * @param keyInfo Key info.
     * @param hashLength Hash length.
     * @return Error code. Returns error if verification failed.
     */
    public native int nativeVerifyRSA(int handle, int keyType, byte[] keyId, int keyIdLength, byte[] hash, byte[] signature, byte[] publicKey, byte[] keyInfo, int hashLength);

    /**
     * Signs hash in accordance with PKCS(Public-Key Cryptography Standards)#1.
     *
     * @param keyType Key type: 6, 7, 8, 14.
     * @param keyId Key ID.
     * @param keyIdLength Length of keyID.
     * @param hash Hash of the signed data.
     * @param signature Signature structure (S,R).
     * @param hashLength Length of hash.
     * @return Error code.
     */
    public native int nativeSignRSAinPKSC1(int handle, int keyType, byte[] keyId, int keyIdLength, byte[] hash, byte[] signature, int hashLength);

    /**
     * Verifies a hash signature in accordance with PKCS(Public-Key Cryptography Standards)#1.
     *
     * @param keyType Key type: 6, 7, 8, 14.
     * @param keyId Key ID.
     * @param keyIdLength Length of keyId.
     * @param hash Hash to be verified.
     * @param signature Signature structure (S,R).
     * @param publicKey Signer public key.
     * @param hashLength Length of hash.
     * @return Error code.
     */
    public native int nativeVerifyRSAinPKSC1(int handle, int keyType, byte[] keyId, int keyIdLength, byte[] hash, byte[] signature, byte[] publicKey, int hashLength);

    /**
     * This and the three methods below take the parameter types of their counterparts without the
     * ID suffix; the first three address the key by its slot keyIndex and take the password. Each
     * one still needs its own exported native implementation, because JNI resolves methods by
     * name.
     */
    public native int nativeGenerateRsaKeyID(int handle, int keyIndex, byte[] password, int passwordLength, int keyUsage);

    public native int nativeRSAExportPublicKeyID(int handle, int keyIndex, byte[] modulus, byte[] exponent, byte[] password, int passwordLength);

    public native int nativeSignRSAinPKSC1ID(int handle, int keyIndex, byte[] hash, int hashLength, byte[] signature, byte[] password, int passwordLength);

    public native int nativeVerifyRSAinPKSC1ID(int handle, int keyType, byte[] keyId, int keyIdLength, byte[] hash, byte[] signature, byte[] publicKey, int hashLength);

    /**
     * Creates a file and imports data from the array into it
     *
     * @param file Array with file.
     * @param fileLength Length of the file.
     * @param fileId File ID.
     * @param password Password of the device.
     * @param passwordLength Length of password.
     * @return Error code.
     */
    public native int nativeImportFile(int handle, byte[] file, int fileLength, byte[] fileId, byte[] password, int passwordLength);

    /**
     * Exports file
     *
     * @param file Array containing file.
     * @param fileLength Pointer to the array length.
     * @param fileId File ID.
     * @param password Password of the device.
     * @param passwordLength Length of password.
     * @return Error code.
     */
    public native int nativeExportFile(int handle, byte[] file, int fileLength[], byte[] fileId, byte[] password, int passwordLength);

    /**
     * Removes the file with specified file Id and file info
     *
     * @param fileId File ID.
     * @param fileInfo Array containing file parameters.
     * @param fileIdLength Length of fileId.
     * @return Error code.
     */
    public native int nativeDeleteFile(int handle, byte[] fileId, byte[] fileInfo, int fileIdLength);

    /**
     * Finds all keys on device
     *
     * @param keysBuf
     * @param bufferLength
     * @return
     */
    public native int nativeEnumerate(int handle, byte[] keysBuf, int bufferLength);

    /**
     * Creates a buffer object and imports keys from the file into it
     *
     * @param keysBuf KeyInfo buffer
     * @param keyId Key family name.
     * @param keyLength Key length.
     * @param key Key content.
     * @param keyInfo Array with key info.
     * @return Error code.
     */
    public native int nativeReadKeysBuf(byte[] keysBuf, byte[] keyId, int keyLength[], byte[] key, byte[] keyInfo);

    /**
     * Imports a keys buffer into the file.
     *
     * @param keysBuf KeyInfo buffer.
     * @param keyId Family name.
     * @param keyInfo Buffer with file info.
     * @return Error code.
     */
    public native int nativeWriteKeysBuf(byte[] keysBuf, byte[] keyId, int keyLength, byte[] key, byte[] keyInfo);

    /**
     * Remove all keys and certificates
     *
     * @param keysBuf
     * @param keyId
     * @param keyInfo
     * @return
     */
    public native int nativeDeleteKeys(byte[] keysBuf, byte[] keyId, byte[] keyInfo);

    /**
     * The class name passed to KorganSException, so that errors raised here identify their source.
     */
    static final String CN = KorganSLib.class.getSimpleName();

    /**
     * Each construction calls System.loadLibrary again. Repeat calls with the same name from the
     * same class loader are ignored, so building a second instance does not reload the library.
     */
    public KorganSLib() throws KorganSException {
        try {
            doPrivilegedLoad();
        } catch (PrivilegedActionException ex) {
            // Only checked exceptions from the load reach here, wrapped by doPrivileged. A missing
            // or unlinkable library raises UnsatisfiedLinkError, which is an Error, passes
            // straight through and is not turned into a KorganSException.
            throw new KorganSException(KorganSException.IDCCodes.LIBEXCEPTION.name(), CN, "Constructor", ex.getMessage(), null);
        }
    }
    /**
     * Set by getInstance on its first successful call and kept afterwards. The public constructor
     * can still create further instances that share the same loaded library.
     */
    private static KorganSLib instance;

    /**
     * Singleton for <code>KorganSLib</code>
     *
     * @return
     */
    public static synchronized KorganSLib getInstance() throws KorganSException {
        // If the constructor throws, instance stays null, so the next call tries to load the
        // library again instead of caching the failure.
        if (instance == null) {
            instance = new KorganSLib();
        }
        return instance;
    }

    private static void doPrivilegedLoad() throws PrivilegedActionException {
        // Runs the load with this class's own permissions. Under a security manager, callers
        // further up the stack therefore do not need permission to load native code.
        AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
            @Override
            public String run() throws Exception {
                // The name is mapped to a platform file and searched for along java.library.path.
                // For example, it becomes libKorganS.so on Linux and KorganS.dll on Windows.
                System.loadLibrary("KorganS");
                // The result is ignored. The String type only satisfies PrivilegedExceptionAction.
                return null;
            }
        });
    }
}
