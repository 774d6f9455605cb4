/*
 * Stand-in: the fingerprint shared by the stand-in native libraries (libgnmc_fpx, libgnmc_decoder).
 * The maker's fingerprinter can't be had here. This one is the stand-in's own: the audio is mixed
 * to mono and brought to 8000 Hz, and each 256 ms frame (hop 125 samples, 64 frames a second)
 * gives a 32-bit word, one bit per pair of neighbouring bands between 300 and 2000 Hz: set when
 * the energy difference of the pair grew since the previous frame. A clip of a track gives the
 * track's words from the clip's offset on, so a bit error rate well below one half tells a match.
 */
#ifndef STANDIN_FINGERPRINT_H
#define STANDIN_FINGERPRINT_H

#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FP_RATE 8000
#define FP_FRAME 2048
#define FP_HOP 125
#define FP_BANDS 33
#define FP_BLOCK_FRAMES 192 /* 3 seconds */
#define FP_FILE_SECONDS 20  /* the file algorithm needs this much audio */

/* mono samples at the input rate */
typedef struct {
    double *s;
    size_t n, cap;
    int rate;
} fp_audio;

static void fp_audio_push(fp_audio *a, double v) {
    if (a->n == a->cap) {
        a->cap = a->cap ? a->cap * 2 : 65536;
        a->s = realloc(a->s, a->cap * sizeof(double));
    }
    a->s[a->n++] = v;
}

/* encoding 1: 16-bit little-endian signed, 2: 8-bit unsigned; returns 0 on success */
static int fp_audio_add_pcm(fp_audio *a, const unsigned char *pcm, size_t len, int channels, int encoding) {
    int bytes = encoding == 1 ? 2 : encoding == 2 ? 1 : 0;
    if (bytes == 0 || channels < 1) return -1;
    size_t frame = (size_t) bytes * channels;
    for (size_t off = 0; off + frame <= len; off += frame) {
        double sum = 0;
        for (int c = 0; c < channels; c++) {
            const unsigned char *p = pcm + off + (size_t) c * bytes;
            sum += bytes == 2 ? (double) (int16_t) (p[0] | (p[1] << 8)) : (double) ((int) p[0] - 128) * 256;
        }
        fp_audio_push(a, sum / channels);
    }
    return 0;
}

/* samples the audio would have at FP_RATE */
static size_t fp_resampled_length(const fp_audio *a) {
    return a->rate > 0 ? (size_t) ((double) a->n * FP_RATE / a->rate) : 0;
}

/* frames of words the audio gives */
static size_t fp_word_count(size_t samples) {
    return samples < FP_FRAME + FP_HOP ? 0 : (samples - FP_FRAME) / FP_HOP;
}

/* brings the audio to FP_RATE: averages over each output sample's span, or interpolates */
static double *fp_resample(const fp_audio *a, size_t *outN) {
    size_t n = fp_resampled_length(a);
    double *out = malloc((n ? n : 1) * sizeof(double));
    double ratio = (double) a->rate / FP_RATE;
    for (size_t i = 0; i < n; i++) {
        if (ratio > 1) {
            size_t from = (size_t) (i * ratio), to = (size_t) ((i + 1) * ratio);
            if (to > a->n) to = a->n;
            double sum = 0;
            for (size_t k = from; k < to; k++) sum += a->s[k];
            out[i] = to > from ? sum / (to - from) : 0;
        } else {
            double pos = i * ratio;
            size_t k = (size_t) pos;
            double f = pos - k;
            out[i] = k + 1 < a->n ? a->s[k] * (1 - f) + a->s[k + 1] * f : a->s[k];
        }
    }
    *outN = n;
    return out;
}

static void fp_fft(double *re, double *im, int n) {
    for (int i = 1, j = 0; i < n; i++) {
        int bit = n >> 1;
        for (; j & bit; bit >>= 1) j ^= bit;
        j ^= bit;
        if (i < j) {
            double t = re[i]; re[i] = re[j]; re[j] = t;
            t = im[i]; im[i] = im[j]; im[j] = t;
        }
    }
    for (int len = 2; len <= n; len <<= 1) {
        double ang = -2 * M_PI / len;
        for (int i = 0; i < n; i += len)
            for (int k = 0; k < len / 2; k++) {
                double wr = cos(ang * k), wi = sin(ang * k);
                double ur = re[i + k], ui = im[i + k];
                double xr = re[i + k + len / 2] * wr - im[i + k + len / 2] * wi;
                double xi = re[i + k + len / 2] * wi + im[i + k + len / 2] * wr;
                re[i + k] = ur + xr; im[i + k] = ui + xi;
                re[i + k + len / 2] = ur - xr; im[i + k + len / 2] = ui - xi;
            }
    }
}

/* band energies of the frame starting at x */
static void fp_band_energies(const double *x, double *energy) {
    double re[FP_FRAME], im[FP_FRAME];
    for (int i = 0; i < FP_FRAME; i++) {
        re[i] = x[i] * (0.5 - 0.5 * cos(2 * M_PI * i / (FP_FRAME - 1)));
        im[i] = 0;
    }
    fp_fft(re, im, FP_FRAME);
    for (int b = 0; b < FP_BANDS; b++) {
        int lo = (int) (300 * pow(2000.0 / 300, (double) b / FP_BANDS) * FP_FRAME / FP_RATE);
        int hi = (int) (300 * pow(2000.0 / 300, (double) (b + 1) / FP_BANDS) * FP_FRAME / FP_RATE);
        energy[b] = 0;
        for (int k = lo; k < hi; k++) energy[b] += re[k] * re[k] + im[k] * im[k];
    }
}

/* the words of the audio; *count gets their number */
static uint32_t *fp_words(const fp_audio *a, size_t *count) {
    size_t n;
    double *x = fp_resample(a, &n);
    size_t words = fp_word_count(n);
    uint32_t *w = malloc((words ? words : 1) * sizeof(uint32_t));
    double prev[FP_BANDS], cur[FP_BANDS];
    fp_band_energies(x, prev);
    for (size_t f = 0; f < words; f++) {
        fp_band_energies(x + (f + 1) * FP_HOP, cur);
        uint32_t word = 0;
        for (int b = 0; b < 32; b++)
            if ((cur[b] - cur[b + 1]) - (prev[b] - prev[b + 1]) > 0) word |= 1u << b;
        w[f] = word;
        memcpy(prev, cur, sizeof(prev));
    }
    free(x);
    *count = words;
    return w;
}

/* hands the bytes to the Java BlobHolder's blob field */
static void fp_set_blob(JNIEnv *env, jobject holder, const void *data, jsize len) {
    jbyteArray blob = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, blob, 0, len, (const jbyte *) data);
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, holder), "blob", "[B");
    (*env)->SetObjectField(env, holder, id, blob);
}

static int fp_is_file_algorithm(const char *alg) {
    return strcmp(alg, "GNFPALG_7") == 0;
}

/* whether the audio is enough for the algorithm: 20 s for the file one, a block for the others */
static int fp_enough(const fp_audio *a, const char *alg) {
    if (fp_is_file_algorithm(alg)) return a->rate > 0 && a->n >= (size_t) FP_FILE_SECONDS * a->rate;
    return fp_word_count(fp_resampled_length(a)) >= FP_BLOCK_FRAMES;
}

static void fp_append_block(char **p, const char *alg, const uint32_t *w, size_t count) {
    *p += sprintf(*p, "<FP_BLOCK TYPE=\"%s\">", alg);
    for (size_t i = 0; i < count; i++) *p += sprintf(*p, "%08x", w[i]);
    *p += sprintf(*p, "</FP_BLOCK>\n");
}

/*
 * The fingerprint XML. The stream algorithms give one FP_BLOCK line per 3-second block inside
 * AUDIO; the file algorithm gives one FP_BLOCK with every word. NULL when the audio is too short.
 */
static char *fp_xml(const fp_audio *a, const char *alg) {
    if (!fp_enough(a, alg)) return NULL;
    size_t count;
    uint32_t *w = fp_words(a, &count);
    char *xml = malloc(count * 8 + (count / FP_BLOCK_FRAMES + 1) * 64 + 256);
    char *p = xml;
    if (fp_is_file_algorithm(alg)) {
        p += sprintf(p, "<FINGERPRINT_DATA ALGORITHM=\"%s\" VERSION=\"1.1\">\n", alg);
        fp_append_block(&p, alg, w, count);
    } else {
        p += sprintf(p, "<FINGERPRINT_DATA ALGORITHM=\"%s\" VERSION=\"1.1\" SOURCE=\"Philips\">\n<AUDIO>\n", alg);
        for (size_t b = 0; b + 1 <= count / FP_BLOCK_FRAMES; b++)
            fp_append_block(&p, alg, w + b * FP_BLOCK_FRAMES, FP_BLOCK_FRAMES);
        p += sprintf(p, "</AUDIO>\n");
    }
    sprintf(p, "</FINGERPRINT_DATA>\n");
    free(w);
    return xml;
}

#endif
