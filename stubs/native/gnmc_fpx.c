/*
 * Stand-in for the maker's native fingerprinter libgnmc_fpx (FPXJNI), which can't be had here.
 * It keeps the samples it is given and makes the stand-in fingerprint of standin_fingerprint.h;
 * it also measures the noise and loudness levels the classifier reports.
 */
#include <jni.h>
#include "standin_fingerprint.h"

typedef struct {
    fp_audio audio;
    int channels, encoding;
    char alg[32];
} fpx;

static fpx *handle_of(JNIEnv *env, jbyteArray handle) {
    fpx *f = NULL;
    (*env)->GetByteArrayRegion(env, handle, 0, sizeof(f), (jbyte *) &f);
    return f;
}

JNIEXPORT jint JNICALL Java_com_ixdavan_mmid_MobileSDK_FPXJNI_nativeInitialize(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_ixdavan_mmid_MobileSDK_FPXJNI_nativeShutdown(JNIEnv *env, jobject self) {
}

JNIEXPORT jstring JNICALL Java_com_ixdavan_mmid_MobileSDK_FPXJNI_nativeGetVersion(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "fpx stand-in 1.0");
}

JNIEXPORT jint JNICALL Java_com_ixdavan_mmid_MobileSDK_FPXJNI_nativeCreateFingerprinter(
        JNIEnv *env, jobject self, jobject info, jobject holder) {
    jclass cls = (*env)->GetObjectClass(env, info);
    int rate = (*env)->GetIntField(env, info, (*env)->GetFieldID(env, cls, "sample_rate", "I"));
    int channels = (*env)->GetIntField(env, info, (*env)->GetFieldID(env, cls, "channels", "I"));
    int encoding = (*env)->GetIntField(env, info, (*env)->GetFieldID(env, cls, "encoding", "I"));
    jstring name = (*env)->GetObjectField(env, info, (*env)->GetFieldID(env, cls, "alg_name", "Ljava/lang/String;"));
    if (rate <= 0 || channels < 1 || (encoding != 1 && encoding != 2) || name == NULL) return 1;

    fpx *f = calloc(1, sizeof(fpx));
    f->audio.rate = rate;
    f->channels = channels;
    f->encoding = encoding;
    const char *alg = (*env)->GetStringUTFChars(env, name, NULL);
    snprintf(f->alg, sizeof(f->alg), "%s", alg);
    (*env)->ReleaseStringUTFChars(env, name, alg);
    fp_set_blob(env, holder, &f, sizeof(f));
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_ixdavan_mmid_MobileSDK_FPXJNI_nativeAddSamples(
        JNIEnv *env, jobject self, jbyteArray handle, jbyteArray pcm, jint len) {
    fpx *f = handle_of(env, handle);
    jbyte *data = (*env)->GetByteArrayElements(env, pcm, NULL);
    fp_audio_add_pcm(&f->audio, (const unsigned char *) data, (size_t) len, f->channels, f->encoding);
    (*env)->ReleaseByteArrayElements(env, pcm, data, JNI_ABORT);
    return fp_enough(&f->audio, f->alg) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_ixdavan_mmid_MobileSDK_FPXJNI_nativeGetFingerprint(
        JNIEnv *env, jobject self, jbyteArray handle, jobject holder) {
    fpx *f = handle_of(env, handle);
    char *xml = fp_xml(&f->audio, f->alg);
    if (xml == NULL) return 1;
    fp_set_blob(env, holder, xml, (jsize) strlen(xml));
    free(xml);
    return 0;
}

JNIEXPORT void JNICALL Java_com_ixdavan_mmid_MobileSDK_FPXJNI_nativeDestroyFingerprinter(
        JNIEnv *env, jobject self, jbyteArray handle) {
    fpx *f = handle_of(env, handle);
    free(f->audio.s);
    free(f);
}

/* mono 16-bit samples of the PCM */
static fp_audio mono(JNIEnv *env, jbyteArray pcm, jint len, jint rate, jint channels) {
    fp_audio a = {0};
    a.rate = rate;
    jbyte *data = (*env)->GetByteArrayElements(env, pcm, NULL);
    fp_audio_add_pcm(&a, (const unsigned char *) data, (size_t) len, channels, 1);
    (*env)->ReleaseByteArrayElements(env, pcm, data, JNI_ABORT);
    return a;
}

/* 0 for silence up to 999 for full scale: the RMS level over a 60 dB range */
JNIEXPORT jint JNICALL Java_com_ixdavan_mmid_MobileSDK_FPXJNI_nativeGetLoudnessLevel(
        JNIEnv *env, jobject self, jbyteArray pcm, jint len, jint rate, jint channels) {
    fp_audio a = mono(env, pcm, len, rate, channels);
    double sum = 0;
    for (size_t i = 0; i < a.n; i++) sum += a.s[i] * a.s[i];
    double rms = a.n ? sqrt(sum / a.n) : 0;
    free(a.s);
    if (rms < 1) return 0;
    double level = (20 * log10(rms / 32768) + 60) / 60 * 999;
    return level < 0 ? 0 : level > 999 ? 999 : (jint) level;
}

/*
 * 0 to 100: how noise-like the audio is, from the rate at which it crosses zero (white noise
 * crosses at about every other sample). Audio with no signal at all is all noise floor: 100.
 */
JNIEXPORT jint JNICALL Java_com_ixdavan_mmid_MobileSDK_FPXJNI_nativeGetNoiseLevel(
        JNIEnv *env, jobject self, jbyteArray pcm, jint len, jint rate, jint channels) {
    fp_audio a = mono(env, pcm, len, rate, channels);
    size_t crossings = 0, signal = 0;
    for (size_t i = 1; i < a.n; i++) {
        if ((a.s[i - 1] < 0) != (a.s[i] < 0)) crossings++;
        if (a.s[i] != 0) signal++;
    }
    size_t n = a.n;
    free(a.s);
    if (signal == 0) return 100;
    double level = 200.0 * crossings / n;
    return level > 100 ? 100 : (jint) level;
}
