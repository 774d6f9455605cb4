/*
 * Stand-in for the maker's native transition detector libgntransition_detector
 * (GNTransitionDetector), which can't be had here. detect gives 1 where the audio changes
 * abruptly against its recent level: silence to sound, or a jump of TRANSITION_DB or more
 * between the level of a buffer and the running level of the buffers before it; else 0.
 * The Java object holds no handle, so each detector's state is kept here against a weak
 * reference to it.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define TRANSITION_DB 20.0
#define SILENCE_DB -60.0

typedef struct detector {
    jweak owner;
    int channels, sampleSize, primed;
    double recentDb;
    struct detector *next;
} detector;

static detector *detectors = NULL;

static detector *find(JNIEnv *env, jobject self) {
    for (detector *d = detectors; d; d = d->next)
        if ((*env)->IsSameObject(env, d->owner, self)) return d;
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_ixdavan_mmid_MobileSDK_GNTransitionDetector_create(
        JNIEnv *env, jobject self, jshort channels, jint sampleRate, jint sampleSize, jint bufferSize) {
    if (channels < 1 || sampleRate <= 0 || (sampleSize != 1 && sampleSize != 2)) return 1;
    detector *d = calloc(1, sizeof(detector));
    if (d == NULL) return 3;
    d->owner = (*env)->NewWeakGlobalRef(env, self);
    d->channels = channels;
    d->sampleSize = sampleSize;
    d->next = detectors;
    detectors = d;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixdavan_mmid_MobileSDK_GNTransitionDetector_detect(
        JNIEnv *env, jobject self, jbyteArray pcm, jint length) {
    detector *d = find(env, self);
    if (d == NULL) return 2;
    jbyte *data = (*env)->GetByteArrayElements(env, pcm, NULL);
    double sum = 0;
    int n = length / d->sampleSize;
    for (int i = 0; i < n; i++) {
        double v = d->sampleSize == 2
                ? (double) (short) ((unsigned char) data[2 * i] | ((unsigned char) data[2 * i + 1] << 8))
                : ((double) (unsigned char) data[i] - 128) * 256;
        sum += v * v;
    }
    (*env)->ReleaseByteArrayElements(env, pcm, data, JNI_ABORT);
    if (n == 0) return 4;
    double db = 20 * log10(sqrt(sum / n) / 32768 + 1e-9);
    if (db < -90) db = -90;
    int transition = d->primed && (fabs(db - d->recentDb) >= TRANSITION_DB
            || (d->recentDb < SILENCE_DB && db >= SILENCE_DB));
    d->recentDb = d->primed && !transition ? 0.7 * d->recentDb + 0.3 * db : db;
    d->primed = 1;
    return transition;
}

JNIEXPORT void JNICALL Java_com_ixdavan_mmid_MobileSDK_GNTransitionDetector_destroy(JNIEnv *env, jobject self) {
    for (detector **p = &detectors; *p; p = &(*p)->next)
        if ((*env)->IsSameObject(env, (*p)->owner, self)) {
            detector *d = *p;
            *p = d->next;
            (*env)->DeleteWeakGlobalRef(env, d->owner);
            free(d);
            return;
        }
}
