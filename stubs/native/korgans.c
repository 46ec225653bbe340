/*
 * Stand-in for the Korgan-S native library (libKorganS.so), which drives a device that can't be
 * had: the 16 JNI functions of kz.fentabex.jni.KorganSLib that KorganS and KorganSFinder call,
 * over devices kept in memory for the life of the process.
 * - Devices: one, or N with the environment setting KORGANS_DEVICES=N (at most 8); the serial of
 *   device i is the 8 bytes 4B 53 00 00 00 00 00 i+1. The handle of a device is its index.
 * - PIN: "1" on every device, compared with the PIN array's real length (KorganS passes twice the
 *   length). Every call that takes the PIN checks it.
 * - Files and certificates are kept by their 32-byte names; five RSA and five GOST key slots.
 * - RSA keys are RSA 2048 (OpenSSL); a signature is PKCS#1 v1.5 of the SHA-1 hash.
 * - OpenSSL has no GOST: the "GOST" keys of this stand-in are EC keys on the 256-bit curve P-256,
 *   signing with ECDSA. X, Y, r and s are 32-byte values, as the device gives them, but they are
 *   not GOST R 34.10 numbers.
 * Return codes: 1 success, 0 no such file or certificate; the others are in message() below.
 * The parameters are named by what KorganS passes in them, which is not always their name in
 * KorganSLib.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/bn.h>
#include <openssl/core_names.h>
#include <openssl/ecdsa.h>
#include <openssl/evp.h>
#include <openssl/rsa.h>

#define MAX_DEVICES 8
#define SLOTS 5
#define ENTRIES 32
#define NAME_LEN 32

enum { NOT_FOUND = 0, OK = 1, BAD_PIN = 2, BAD_HANDLE = 3, NO_KEY = 4, BAD_BUFFER = 5, CRYPTO = 6, FULL = 7 };

typedef struct {
    unsigned char name[NAME_LEN];
    unsigned char *data;
    int len;
} entry;

typedef struct {
    entry files[ENTRIES];
    entry certs[ENTRIES];
    EVP_PKEY *rsa[SLOTS];
    EVP_PKEY *gost[SLOTS];
} device;

static device devices[MAX_DEVICES];

static int device_count(void) {
    const char *setting = getenv("KORGANS_DEVICES");
    int n = setting ? atoi(setting) : 1;
    return n < 1 ? 1 : n > MAX_DEVICES ? MAX_DEVICES : n;
}

static int no_device(jint handle) {
    return handle < 0 || handle >= device_count();
}

static void serial_of(int index, jbyte serial[8]) {
    memset(serial, 0, 8);
    serial[0] = 0x4B;
    serial[1] = 0x53;
    serial[7] = (jbyte) (index + 1);
}

static const char *message(int code) {
    switch (code) {
        case NOT_FOUND: return "No such file or certificate";
        case OK: return "Success";
        case BAD_PIN: return "Wrong password";
        case BAD_HANDLE: return "No such device";
        case NO_KEY: return "No key in this slot";
        case BAD_BUFFER: return "Buffer too small";
        case CRYPTO: return "Cryptographic operation failed";
        case FULL: return "Device storage is full";
        default: return "Unknown error";
    }
}

/* Copies the Java array into buf (at most max bytes, the rest zeroed); returns the length copied. */
static int get_bytes(JNIEnv *env, jbyteArray array, unsigned char *buf, int max) {
    int len = (*env)->GetArrayLength(env, array);
    if (len > max) {
        len = max;
    }
    memset(buf, 0, max);
    (*env)->GetByteArrayRegion(env, array, 0, len, (jbyte *) buf);
    return len;
}

/* Writes len bytes into the Java array, or fails where it is shorter. */
static int put_bytes(JNIEnv *env, jbyteArray array, const unsigned char *data, int len) {
    if ((*env)->GetArrayLength(env, array) < len) {
        return BAD_BUFFER;
    }
    (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) data);
    return OK;
}

static int check(JNIEnv *env, jint handle, jbyteArray pin) {
    if (no_device(handle)) {
        return BAD_HANDLE;
    }
    if (pin == NULL) {
        return BAD_PIN;
    }
    unsigned char buf[64];
    int len = get_bytes(env, pin, buf, sizeof buf);
    return len == 1 && buf[0] == '1' ? OK : BAD_PIN;
}

static entry *find(entry *table, jbyte *name) {
    for (int i = 0; i < ENTRIES; i++) {
        if (table[i].data != NULL && memcmp(table[i].name, name, NAME_LEN) == 0) {
            return &table[i];
        }
    }
    return NULL;
}

static int store(JNIEnv *env, entry *table, jbyteArray data, jint len, jbyteArray name) {
    unsigned char key[NAME_LEN];
    get_bytes(env, name, key, NAME_LEN);
    if (len < 0 || len > (*env)->GetArrayLength(env, data)) {
        return BAD_BUFFER;
    }
    entry *e = find(table, (jbyte *) key);
    for (int i = 0; e == NULL && i < ENTRIES; i++) {
        if (table[i].data == NULL) {
            e = &table[i];
        }
    }
    if (e == NULL) {
        return FULL;
    }
    free(e->data);
    e->data = malloc(len > 0 ? len : 1);
    e->len = len;
    memcpy(e->name, key, NAME_LEN);
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) e->data);
    return OK;
}

static int load(JNIEnv *env, entry *table, jbyteArray buf, jintArray len, jbyteArray name) {
    unsigned char key[NAME_LEN];
    get_bytes(env, name, key, NAME_LEN);
    entry *e = find(table, (jbyte *) key);
    if (e == NULL) {
        return NOT_FOUND;
    }
    int rc = put_bytes(env, buf, e->data, e->len);
    if (rc == OK) {
        jint l = e->len;
        (*env)->SetIntArrayRegion(env, len, 0, 1, &l);
    }
    return rc;
}

/* Checks the handle and PIN, then points key at slot index of the device's RSA or GOST keys. */
static int key_slot(JNIEnv *env, jint handle, jbyteArray pin, int rsa, jint index, EVP_PKEY ***key) {
    int rc = check(env, handle, pin);
    if (rc == OK && (index < 0 || index >= SLOTS)) {
        rc = NO_KEY;
    }
    if (rc == OK) {
        *key = rsa ? &devices[handle].rsa[index] : &devices[handle].gost[index];
    }
    return rc;
}

static int generate(EVP_PKEY **key, EVP_PKEY *made) {
    if (made == NULL) {
        return CRYPTO;
    }
    EVP_PKEY_free(*key);
    *key = made;
    return OK;
}

/* Writes the big-endian number param of the key into the first size bytes of the Java array. */
static int export_number(JNIEnv *env, EVP_PKEY *key, const char *param, jbyteArray out, int size) {
    BIGNUM *bn = NULL;
    unsigned char buf[512];
    if (size > (int) sizeof buf || !EVP_PKEY_get_bn_param(key, param, &bn)) {
        BN_free(bn);
        return CRYPTO;
    }
    int ok = BN_bn2binpad(bn, buf, size) == size;
    BN_free(bn);
    return ok ? put_bytes(env, out, buf, size) : BAD_BUFFER;
}

/* Signs the first hash_len bytes of hash; sig gets the signature and sig_len its length. */
static int sign_hash(JNIEnv *env, EVP_PKEY *key, int rsa, jbyteArray hash, jint hash_len,
                     unsigned char *sig, size_t *sig_len) {
    unsigned char digest[64];
    if (key == NULL) {
        return NO_KEY;
    }
    if (hash_len < 0 || hash_len > (int) sizeof digest || hash_len > (*env)->GetArrayLength(env, hash)) {
        return BAD_BUFFER;
    }
    get_bytes(env, hash, digest, hash_len);
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(key, NULL);
    int ok = ctx != NULL && EVP_PKEY_sign_init(ctx) > 0
            && (!rsa || (EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0
                         && EVP_PKEY_CTX_set_signature_md(ctx, EVP_sha1()) > 0))
            && EVP_PKEY_sign(ctx, sig, sig_len, digest, hash_len) > 0;
    EVP_PKEY_CTX_free(ctx);
    return ok ? OK : CRYPTO;
}

JNIEXPORT jint JNICALL Java_kz_fentabex_jni_KorganSLib_nativeFindNextDevice(JNIEnv *env, jobject self, jbyteArray serial, jint index) {
    jbyte s[8];
    if (index < 0 || index >= device_count()) {
        return 0;
    }
    serial_of(index, s);
    return put_bytes(env, serial, (unsigned char *) s, 8) == OK;
}

JNIEXPORT jint JNICALL Java_kz_fentabex_jni_KorganSLib_nativeOpenDevice(JNIEnv *env, jobject self, jbyteArray serial) {
    jbyte s[8], wanted[8];
    if ((*env)->GetArrayLength(env, serial) != 8) {
        return -1;
    }
    (*env)->GetByteArrayRegion(env, serial, 0, 8, wanted);
    for (int i = 0; i < device_count(); i++) {
        serial_of(i, s);
        if (memcmp(s, wanted, 8) == 0) {
            return i;
        }
    }
    return -1;
}

JNIEXPORT jint JNICALL Java_kz_fentabex_jni_KorganSLib_nativeCloseDevice(JNIEnv *env, jobject self, jint handle) {
    return no_device(handle) ? BAD_HANDLE : OK;
}

JNIEXPORT jstring JNICALL Java_kz_fentabex_jni_KorganSLib_nativeGetLastErrorMsg(JNIEnv *env, jobject self, jint lastError, jint lid) {
    return (*env)->NewStringUTF(env, message(lastError));
}

JNIEXPORT jint JNICALL Java_kz_fentabex_jni_KorganSLib_nativeVerifyPassword(JNIEnv *env, jobject self, jint handle, jbyteArray pin, jint pinLen) {
    return check(env, handle, pin);
}

JNIEXPORT jint JNICALL Java_kz_fentabex_jni_KorganSLib_nativeImportFile(JNIEnv *env, jobject self, jint handle,
        jbyteArray data, jint dataLen, jbyteArray name, jbyteArray pin, jint pinLen) {
    int rc = check(env, handle, pin);
    return rc == OK ? store(env, devices[handle].files, data, dataLen, name) : rc;
}

JNIEXPORT jint JNICALL Java_kz_fentabex_jni_KorganSLib_nativeExportFile(JNIEnv *env, jobject self, jint handle,
        jbyteArray buf, jintArray len, jbyteArray name, jbyteArray pin, jint pinLen) {
    int rc = check(env, handle, pin);
    return rc == OK ? load(env, devices[handle].files, buf, len, name) : rc;
}

JNIEXPORT jint JNICALL Java_kz_fentabex_jni_KorganSLib_nativeImportCert(JNIEnv *env, jobject self, jint handle,
        jbyteArray cert, jint certLen, jbyteArray name) {
    if (no_device(handle)) {
        return BAD_HANDLE;
    }
    return store(env, devices[handle].certs, cert, certLen, name);
}

JNIEXPORT jint JNICALL Java_kz_fentabex_jni_KorganSLib_nativeExportCert(JNIEnv *env, jobject self, jint handle,
        jbyteArray buf, jintArray len, jbyteArray name) {
    if (no_device(handle)) {
        return BAD_HANDLE;
    }
    return load(env, devices[handle].certs, buf, len, name);
}

JNIEXPORT jint JNICALL Java_kz_fentabex_jni_KorganSLib_nativeEnumerateCert(JNIEnv *env, jobject self, jint handle,
        jint index, jbyteArray name) {
    if (no_device(handle)) {
        return BAD_HANDLE;
    }
    for (int i = 0, n = 0; i < ENTRIES; i++) {
        entry *e = &devices[handle].certs[i];
        if (e->data != NULL && n++ == index) {
            return put_bytes(env, name, e->name, NAME_LEN);
        }
    }
    return NOT_FOUND;
}

JNIEXPORT jint JNICALL Java_kz_fentabex_jni_KorganSLib_nativeGenerateRsaKeyID(JNIEnv *env, jobject self, jint handle,
        jint index, jbyteArray pin, jint pinLen, jint keyUsage) {
    EVP_PKEY **key;
    int rc = key_slot(env, handle, pin, 1, index, &key);
    return rc == OK ? generate(key, EVP_PKEY_Q_keygen(NULL, NULL, "RSA", (size_t) 2048)) : rc;
}

JNIEXPORT jint JNICALL Java_kz_fentabex_jni_KorganSLib_nativeRSAExportPublicKeyID(JNIEnv *env, jobject self, jint handle,
        jint index, jbyteArray modulus, jbyteArray exponent, jbyteArray pin, jint pinLen) {
    EVP_PKEY **key;
    int rc = key_slot(env, handle, pin, 1, index, &key);
    if (rc != OK || *key == NULL) {
        return rc != OK ? rc : NO_KEY;
    }
    rc = export_number(env, *key, OSSL_PKEY_PARAM_RSA_N, modulus, (*env)->GetArrayLength(env, modulus));
    return rc == OK ? export_number(env, *key, OSSL_PKEY_PARAM_RSA_E, exponent, (*env)->GetArrayLength(env, exponent)) : rc;
}

JNIEXPORT jint JNICALL Java_kz_fentabex_jni_KorganSLib_nativeSignRSAinPKSC1ID(JNIEnv *env, jobject self, jint handle,
        jint index, jbyteArray hash, jint hashLen, jbyteArray signature, jbyteArray pin, jint pinLen) {
    unsigned char sig[512];
    size_t len = sizeof sig;
    EVP_PKEY **key;
    int rc = key_slot(env, handle, pin, 1, index, &key);
    if (rc == OK) {
        rc = sign_hash(env, *key, 1, hash, hashLen, sig, &len);
    }
    return rc == OK ? put_bytes(env, signature, sig, (int) len) : rc;
}

JNIEXPORT jint JNICALL Java_kz_fentabex_jni_KorganSLib_nativeGenerateGOSTKeyID(JNIEnv *env, jobject self, jint handle,
        jint index, jint bits, jbyteArray pin, jint pinLen) {
    EVP_PKEY **key;
    int rc = key_slot(env, handle, pin, 0, index, &key);
    return rc == OK ? generate(key, EVP_PKEY_Q_keygen(NULL, NULL, "EC", "P-256")) : rc;
}

JNIEXPORT jint JNICALL Java_kz_fentabex_jni_KorganSLib_nativeGOSTExportPublicKeyID(JNIEnv *env, jobject self, jint handle,
        jint index, jint bits, jbyteArray qX, jbyteArray qY, jbyteArray pin, jint pinLen) {
    EVP_PKEY **key;
    int rc = key_slot(env, handle, pin, 0, index, &key);
    if (rc != OK || *key == NULL) {
        return rc != OK ? rc : NO_KEY;
    }
    rc = export_number(env, *key, OSSL_PKEY_PARAM_EC_PUB_X, qX, 32);
    return rc == OK ? export_number(env, *key, OSSL_PKEY_PARAM_EC_PUB_Y, qY, 32) : rc;
}

JNIEXPORT jint JNICALL Java_kz_fentabex_jni_KorganSLib_nativeGOSTSignHashID(JNIEnv *env, jobject self, jint handle,
        jint index, jbyteArray hash, jint hashLen, jbyteArray r, jbyteArray s, jbyteArray pin, jint pinLen) {
    unsigned char der[128], rs[64];
    size_t len = sizeof der;
    EVP_PKEY **key;
    int rc = key_slot(env, handle, pin, 0, index, &key);
    if (rc == OK) {
        rc = sign_hash(env, *key, 0, hash, hashLen, der, &len);
    }
    if (rc != OK) {
        return rc;
    }
    const unsigned char *p = der;
    ECDSA_SIG *sig = d2i_ECDSA_SIG(NULL, &p, (long) len);
    int ok = sig != NULL && BN_bn2binpad(ECDSA_SIG_get0_r(sig), rs, 32) == 32
            && BN_bn2binpad(ECDSA_SIG_get0_s(sig), rs + 32, 32) == 32;
    ECDSA_SIG_free(sig);
    if (!ok) {
        return CRYPTO;
    }
    rc = put_bytes(env, r, rs, 32);
    return rc == OK ? put_bytes(env, s, rs + 32, 32) : rc;
}
