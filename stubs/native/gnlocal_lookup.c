/*
 * Stand-in for the maker's native local lookup libgnlocal_lookup (GNLocalLookUp), which can't be
 * had here. setUpFpData reads every fingerprint blob of the named table and column from the SQLite
 * file (Debian's libsqlite3) into memory: big-endian 32-bit words of the stand-in fingerprint (see
 * standin_fingerprint.h). nativeLocalMatch slides each FP_BLOCK given (hex words, the clip's
 * consecutive blocks) along each reference; a block matches where its bit error rate falls below
 * MATCH_THRESHOLD. A row with at least min_fp_blks_for_match matching blocks (at most as many as
 * were given) is a match; its index is the offset, in the core table's scan order, of the first core
 * row (gn_metadata_music_core) holding the row's fingerprint id (g), as GNLocalLookUp.getMetadata
 * reads it. closeFpHandles frees the rows.
 */
#include <jni.h>
#include <sqlite3.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define MATCH_THRESHOLD 0.35
#define MS_PER_WORD 15.625 /* 125 samples at 8000 Hz */

typedef struct {
    uint32_t *words;
    int count, coreOffset;
} reference;

static reference *references = NULL;
static int referenceCount = 0;

static void free_references(void) {
    for (int i = 0; i < referenceCount; i++) free(references[i].words);
    free(references);
    references = NULL;
    referenceCount = 0;
}

JNIEXPORT jint JNICALL Java_com_ixdavan_mmid_MobileSDK_GNLocalLookUp_setUpFpData(
        JNIEnv *env, jobject self, jint threads, jstring dbPath, jstring table, jstring column) {
    free_references();
    const char *path = (*env)->GetStringUTFChars(env, dbPath, NULL);
    const char *tableName = (*env)->GetStringUTFChars(env, table, NULL);
    const char *columnName = (*env)->GetStringUTFChars(env, column, NULL);
    char *sql = sqlite3_mprintf("SELECT \"%w\", (SELECT COUNT(*) FROM gn_metadata_music_core WHERE rowid < "
            "(SELECT MIN(rowid) FROM gn_metadata_music_core WHERE g = f.rowid)) FROM \"%w\" f", columnName, tableName);
    sqlite3 *db = NULL;
    sqlite3_stmt *rows = NULL;
    int rc = sqlite3_open_v2(path, &db, SQLITE_OPEN_READONLY, NULL);
    if (rc == SQLITE_OK) rc = sqlite3_prepare_v2(db, sql, -1, &rows, NULL);
    while (rc == SQLITE_OK && sqlite3_step(rows) == SQLITE_ROW) {
        const unsigned char *blob = sqlite3_column_blob(rows, 0);
        reference r = { NULL, sqlite3_column_bytes(rows, 0) / 4, sqlite3_column_int(rows, 1) };
        r.words = malloc(r.count * sizeof(uint32_t) + 1);
        for (int i = 0; i < r.count; i++, blob += 4)
            r.words[i] = (uint32_t) blob[0] << 24 | blob[1] << 16 | blob[2] << 8 | blob[3];
        references = realloc(references, (referenceCount + 1) * sizeof(reference));
        references[referenceCount++] = r;
    }
    if (rc == SQLITE_OK) rc = sqlite3_finalize(rows);
    sqlite3_close(db);
    sqlite3_free(sql);
    (*env)->ReleaseStringUTFChars(env, dbPath, path);
    (*env)->ReleaseStringUTFChars(env, table, tableName);
    (*env)->ReleaseStringUTFChars(env, column, columnName);
    if (rc != SQLITE_OK) free_references();
    return rc;
}

/* the words of a hex FP_BLOCK, eight digits each */
static uint32_t *hex_words(JNIEnv *env, jstring block, int *count) {
    const char *hex = (*env)->GetStringUTFChars(env, block, NULL);
    *count = strlen(hex) / 8;
    uint32_t *words = malloc(*count * sizeof(uint32_t) + 1);
    char digits[9] = { 0 };
    for (int i = 0; i < *count; i++) words[i] = strtoul(memcpy(digits, hex + i * 8, 8), NULL, 16);
    (*env)->ReleaseStringUTFChars(env, block, hex);
    return words;
}

/* the lowest bit error rate of the block along the reference, and its offset */
static double best_offset(const reference *r, const uint32_t *block, int count, int *offset) {
    double best = 1.0;
    for (int o = 0; count > 0 && o + count <= r->count; o++) {
        long bits = 0;
        for (int i = 0; i < count; i++) bits += __builtin_popcount(block[i] ^ r->words[o + i]);
        double ber = bits / (32.0 * count);
        if (ber < best) {
            best = ber;
            *offset = o;
        }
    }
    return best;
}

static jintArray int_array(JNIEnv *env, const jint *values, int count) {
    jintArray array = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, array, 0, count, values);
    return array;
}

JNIEXPORT jobject JNICALL Java_com_ixdavan_mmid_MobileSDK_GNLocalLookUp_nativeLocalMatch(
        JNIEnv *env, jobject self, jstring albumDataFP, jstring albumMetaFP, jint minBlocks, jint threads) {
    jstring given[2] = { albumDataFP, albumMetaFP };
    uint32_t *blocks[2];
    int counts[2], blockCount = 0;
    for (int b = 0; b < 2 && given[b] != NULL; b++, blockCount++)
        blocks[b] = hex_words(env, given[b], &counts[b]);
    int needed = minBlocks < blockCount ? minBlocks : blockCount;

    jint *indexes = malloc(referenceCount * sizeof(jint) + 1);
    jint *locations = malloc(referenceCount * sizeof(jint) + 1);
    jint *durations = malloc(referenceCount * sizeof(jint) + 1);
    jfloat *bers = malloc(referenceCount * sizeof(jfloat) + 1);
    int found = 0;
    for (int r = 0; r < referenceCount && needed > 0; r++) {
        int matched = 0, location = -1, wordsBefore = 0, offset = 0;
        double berSum = 0;
        for (int b = 0; b < blockCount; wordsBefore += counts[b++]) {
            double ber = best_offset(&references[r], blocks[b], counts[b], &offset);
            if (ber >= MATCH_THRESHOLD) continue;
            matched++;
            berSum += ber;
            if (location < 0) location = offset > wordsBefore ? (offset - wordsBefore) * MS_PER_WORD : 0;
        }
        if (matched < needed) continue;
        indexes[found] = references[r].coreOffset;
        locations[found] = location;
        durations[found] = references[r].count * MS_PER_WORD;
        bers[found++] = berSum / matched;
    }

    jobject result = NULL;
    if (found > 0) {
        jfloatArray berArray = (*env)->NewFloatArray(env, found);
        (*env)->SetFloatArrayRegion(env, berArray, 0, found, bers);
        jclass type = (*env)->FindClass(env, "com/ixdavan/mmid/MobileSDK/GNLocalLookUp_MatchResultJNI");
        jmethodID init = (*env)->GetMethodID(env, type, "<init>", "([I[I[I[F)V");
        result = (*env)->NewObject(env, type, init, int_array(env, indexes, found),
                int_array(env, locations, found), int_array(env, durations, found), berArray);
    }
    for (int b = 0; b < blockCount; b++) free(blocks[b]);
    free(indexes);
    free(locations);
    free(durations);
    free(bers);
    return result;
}

JNIEXPORT jint JNICALL Java_com_ixdavan_mmid_MobileSDK_GNLocalLookUp_closeFpHandles(JNIEnv *env, jobject self) {
    free_references();
    return 0;
}
