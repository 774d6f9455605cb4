/*
 * Stand-in for the maker's native local lookup libgnlocal_lookup (GNLocalLookUp), which can't be
 * had here. GNLocalLookUp loads it whenever GNConfig.init runs; setting up and closing the
 * fingerprint handles succeed.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_ixdavan_mmid_MobileSDK_GNLocalLookUp_setUpFpData(
        JNIEnv *env, jobject self, jint threads, jstring dbPath, jstring table, jstring column) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixdavan_mmid_MobileSDK_GNLocalLookUp_closeFpHandles(JNIEnv *env, jobject self) {
    return 0;
}
