/*
 * Stand-in for the maker's native encryption library libgnencryption (GNBundleIngest), which
 * can't be had here. It protects nothing: encrypt adds a fixed key to the bytes, decrypt takes it
 * off again. decryptBundle gives an encrypted bundle item's data back through the same transform:
 * the item's data travels encrypted in the first key field; the user key and the second key are
 * not used.
 */
#include <jni.h>

static const char KEY[] = "stand-in key";

static jbyteArray transform(JNIEnv *env, jbyteArray data, jint size, int sign) {
    if (data == NULL || size < 0 || size > (*env)->GetArrayLength(env, data)) return NULL;
    jbyteArray out = (*env)->NewByteArray(env, size);
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
    for (jint i = 0; i < size; i++) o[i] = (jbyte) (in[i] + sign * KEY[i % (sizeof KEY - 1)]);
    (*env)->ReleaseByteArrayElements(env, out, o, 0);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_ixdavan_mmid_MobileSDK_GNBundleIngest_encrypt(
        JNIEnv *env, jclass cls, jbyteArray data, jint size) {
    return transform(env, data, size, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_ixdavan_mmid_MobileSDK_GNBundleIngest_decrypt(
        JNIEnv *env, jclass cls, jbyteArray data, jint size) {
    return transform(env, data, size, -1);
}

JNIEXPORT jbyteArray JNICALL Java_com_ixdavan_mmid_MobileSDK_GNBundleIngest_decryptBundle(
        JNIEnv *env, jclass cls, jstring authUser, jbyteArray encryptedKey, jint encryptedKeyLength,
        jbyteArray udEncryptedKey, jint udEncryptedKeyLength) {
    return transform(env, encryptedKey, encryptedKeyLength, -1);
}
