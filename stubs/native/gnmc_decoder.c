/*
 * Stand-in for the maker's native decoder libgnmc_decoder (DECODERJNI), which can't be had here.
 * It reads WAV files itself and hands MP3 and AAC files to Debian's ffmpeg for decoding, then
 * gives the file algorithm's stand-in fingerprint (standin_fingerprint.h) of the audio.
 */
#include <jni.h>
#include <fcntl.h>
#include <spawn.h>
#include <sys/wait.h>
#include <unistd.h>
#include "standin_fingerprint.h"

extern char **environ;

#define ERR_READ -1
#define ERR_FORMAT -2
#define ERR_TOO_LITTLE_AUDIO -10

static uint32_t le(const unsigned char *p, int bytes) {
    uint32_t v = 0;
    for (int i = bytes - 1; i >= 0; i--) v = (v << 8) | p[i];
    return v;
}

static int read_wav(const char *path, fp_audio *a) {
    FILE *f = fopen(path, "rb");
    if (!f) return ERR_READ;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *d = malloc(size > 0 ? size : 1);
    size_t got = fread(d, 1, size, f);
    fclose(f);
    int channels = 0, bits = 0, result = ERR_FORMAT;
    if (got >= 12 && !memcmp(d, "RIFF", 4) && !memcmp(d + 8, "WAVE", 4)) {
        for (size_t off = 12; off + 8 <= got;) {
            size_t len = le(d + off + 4, 4);
            if (!memcmp(d + off, "fmt ", 4) && off + 24 <= got && le(d + off + 8, 2) == 1) {
                channels = le(d + off + 10, 2);
                a->rate = le(d + off + 12, 4);
                bits = le(d + off + 22, 2);
            } else if (!memcmp(d + off, "data", 4) && channels > 0) {
                if (len > got - off - 8) len = got - off - 8;
                result = fp_audio_add_pcm(a, d + off + 8, len, channels, bits == 16 ? 1 : bits == 8 ? 2 : 0)
                        ? ERR_FORMAT : 0;
                break;
            }
            off += 8 + len + (len & 1);
        }
    }
    free(d);
    return result;
}

/* ffmpeg decodes the file to 16-bit mono PCM at the fingerprint's rate */
static int read_with_ffmpeg(const char *path, fp_audio *a) {
    int fds[2];
    if (pipe(fds)) return ERR_READ;
    posix_spawn_file_actions_t actions;
    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_adddup2(&actions, fds[1], 1);
    posix_spawn_file_actions_addopen(&actions, 2, "/dev/null", O_WRONLY, 0);
    posix_spawn_file_actions_addclose(&actions, fds[0]);
    char *argv[] = {"ffmpeg", "-nostdin", "-v", "error", "-i", (char *) path,
                    "-f", "s16le", "-ac", "1", "-ar", "8000", "-", NULL};
    pid_t pid;
    int spawned = posix_spawnp(&pid, "ffmpeg", &actions, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&actions);
    close(fds[1]);
    a->rate = FP_RATE;
    unsigned char buf[8192];
    ssize_t got, carry = 0;
    while (spawned == 0 && (got = read(fds[0], buf + carry, sizeof(buf) - carry)) > 0) {
        size_t whole = (carry + got) & ~(size_t) 1;
        fp_audio_add_pcm(a, buf, whole, 1, 1);
        carry = carry + got - whole;
        if (carry) buf[0] = buf[whole];
    }
    close(fds[0]);
    int status = 1;
    if (spawned == 0) waitpid(pid, &status, 0);
    return spawned == 0 && WIFEXITED(status) && WEXITSTATUS(status) == 0 ? 0 : ERR_READ;
}

static jint fingerprint(JNIEnv *env, jstring path, jobject holder, int wav) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    fp_audio a = {0};
    int err = wav ? read_wav(p, &a) : read_with_ffmpeg(p, &a);
    (*env)->ReleaseStringUTFChars(env, path, p);
    char *xml = err ? NULL : fp_xml(&a, "GNFPALG_7");
    free(a.s);
    if (err) return err;
    if (xml == NULL) return ERR_TOO_LITTLE_AUDIO;
    fp_set_blob(env, holder, xml, (jsize) strlen(xml));
    free(xml);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixdavan_mmid_MobileSDK_DECODERJNI_nativeGetFingerprintFromWAV(
        JNIEnv *env, jobject self, jstring path, jobject holder) {
    return fingerprint(env, path, holder, 1);
}

JNIEXPORT jint JNICALL Java_com_ixdavan_mmid_MobileSDK_DECODERJNI_nativeGetFingerprintFromMP3(
        JNIEnv *env, jobject self, jstring path, jobject holder) {
    return fingerprint(env, path, holder, 0);
}

JNIEXPORT jint JNICALL Java_com_ixdavan_mmid_MobileSDK_DECODERJNI_nativeGetFingerprintFromAAC(
        JNIEnv *env, jobject self, jstring path, jobject holder) {
    return fingerprint(env, path, holder, 0);
}
