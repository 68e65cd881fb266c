/*
 * Stand-in for libpostal and its JNI binding (libbtjpojni), native code that can't be had. It
 * implements the native methods of com.dorrolia.rni.addresses.jpostal.AddressOperator that
 * AddressCLI calls, and does the plainest work, with no address model or data:
 * - setupDataDir accepts a data directory that exists;
 * - a parse gives each comma-separated part of the address, trimmed, as one component labelled
 *   "part";
 * - an expansion gives one string: the address lower-cased, each run of white space made one
 *   space, the ends trimmed.
 * Addresses come and go as zero-terminated UTF-8.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <locale.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <wctype.h>

static locale_t unicode;   /* for lower case and white space beyond ASCII */

/* Reads one code point at *p, before end; a malformed sequence reads as U+FFFD. */
static uint32_t next_code_point(const unsigned char **p, const unsigned char *end)
{
    const unsigned char *s = *p;
    int n = s[0] < 0x80 ? 0 : s[0] >= 0xF0 ? 3 : s[0] >= 0xE0 ? 2 : s[0] >= 0xC0 ? 1 : -1;
    uint32_t c = n == 0 ? s[0] : n < 0 ? 0 : s[0] & (0x3F >> n);
    *p = s + 1;
    if (n < 0 || s + n >= end) {
        return n == 0 ? c : 0xFFFD;
    }
    for (int i = 1; i <= n; i++) {
        if ((s[i] & 0xC0) != 0x80) {
            return 0xFFFD;
        }
        c = (c << 6) | (s[i] & 0x3F);
    }
    *p = s + n + 1;
    return c;
}

static size_t put_code_point(uint32_t c, char *out)
{
    if (c < 0x80) {
        out[0] = (char) c;
        return 1;
    }
    if (c < 0x800) {
        out[0] = (char) (0xC0 | c >> 6);
        out[1] = (char) (0x80 | (c & 0x3F));
        return 2;
    }
    if (c < 0x10000) {
        out[0] = (char) (0xE0 | c >> 12);
        out[1] = (char) (0x80 | (c >> 6 & 0x3F));
        out[2] = (char) (0x80 | (c & 0x3F));
        return 3;
    }
    out[0] = (char) (0xF0 | c >> 18);
    out[1] = (char) (0x80 | (c >> 12 & 0x3F));
    out[2] = (char) (0x80 | (c >> 6 & 0x3F));
    out[3] = (char) (0x80 | (c & 0x3F));
    return 4;
}

/* A Java string of the UTF-8 bytes from start to end. */
static jstring new_string(JNIEnv *env, const unsigned char *start, const unsigned char *end)
{
    jchar *chars = malloc(sizeof(jchar) * (end - start + 1));
    jsize n = 0;
    while (start < end) {
        uint32_t c = next_code_point(&start, end);
        if (c >= 0x10000) {
            chars[n++] = (jchar) (0xD800 + ((c - 0x10000) >> 10));
            c = 0xDC00 + (c & 0x3FF);
        }
        chars[n++] = (jchar) c;
    }
    jstring s = (*env)->NewString(env, chars, n);
    free(chars);
    return s;
}

static int is_space(uint32_t c)
{
    return unicode != (locale_t) 0 ? iswspace_l(c, unicode) : c == ' ' || (c >= '\t' && c <= '\r');
}

static uint32_t to_lower(uint32_t c)
{
    return unicode != (locale_t) 0 ? (uint32_t) towlower_l(c, unicode) : c >= 'A' && c <= 'Z' ? c + 32 : c;
}

JNIEXPORT jint JNICALL Java_com_dorrolia_rni_addresses_jpostal_AddressOperator_setupDataDir(JNIEnv *env, jclass cls, jstring dataDir)
{
    const char *dir = (*env)->GetStringUTFChars(env, dataDir, NULL);
    struct stat st;
    int found = stat(dir, &st) == 0 && S_ISDIR(st.st_mode);
    (*env)->ReleaseStringUTFChars(env, dataDir, dir);
    if (!found) {
        return 1;
    }
    if (unicode == (locale_t) 0) {
        unicode = newlocale(LC_CTYPE_MASK, "C.UTF-8", (locale_t) 0);
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_dorrolia_rni_addresses_jpostal_AddressOperator_teardown(JNIEnv *env, jclass cls)
{
    if (unicode != (locale_t) 0) {
        freelocale(unicode);
        unicode = (locale_t) 0;
    }
}

JNIEXPORT jobjectArray JNICALL Java_com_dorrolia_rni_addresses_jpostal_AddressOperator_libpostalParse(JNIEnv *env, jclass cls, jbyteArray address, jobject options)
{
    jclass componentClass = (*env)->FindClass(env, "com/dorrolia/rni/addresses/jpostal/ParsedComponent");
    jmethodID init = (*env)->GetMethodID(env, componentClass, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V");
    jsize length = (*env)->GetArrayLength(env, address);
    unsigned char *bytes = malloc(length + 1);
    (*env)->GetByteArrayRegion(env, address, 0, length, (jbyte *) bytes);
    bytes[length] = '\0';
    const unsigned char *end = bytes + strlen((char *) bytes);

    jobject *components = malloc(sizeof(jobject) * (end - bytes + 1));
    jsize count = 0;
    jstring label = (*env)->NewStringUTF(env, "part");
    for (const unsigned char *start = bytes; start <= end; ) {
        const unsigned char *comma = memchr(start, ',', end - start);
        const unsigned char *stop = comma ? comma : end;
        const unsigned char *first = start, *last = stop;
        while (first < last && (*first == ' ' || (*first >= '\t' && *first <= '\r'))) {
            first++;
        }
        while (last > first && (last[-1] == ' ' || (last[-1] >= '\t' && last[-1] <= '\r'))) {
            last--;
        }
        if (first < last) {
            jstring value = new_string(env, first, last);
            components[count++] = (*env)->NewObject(env, componentClass, init, value, label);
            (*env)->DeleteLocalRef(env, value);
        }
        start = stop + 1;
    }
    jobjectArray result = (*env)->NewObjectArray(env, count, componentClass, NULL);
    for (jsize i = 0; i < count; i++) {
        (*env)->SetObjectArrayElement(env, result, i, components[i]);
    }
    free(components);
    free(bytes);
    return result;
}

JNIEXPORT jobjectArray JNICALL Java_com_dorrolia_rni_addresses_jpostal_AddressOperator_libpostalExpand(JNIEnv *env, jclass cls, jbyteArray address, jobject options)
{
    jsize length = (*env)->GetArrayLength(env, address);
    unsigned char *bytes = malloc(length + 1);
    (*env)->GetByteArrayRegion(env, address, 0, length, (jbyte *) bytes);
    bytes[length] = '\0';
    const unsigned char *p = bytes, *end = bytes + strlen((char *) bytes);

    /* a lower-case letter takes at most 4 bytes, and a malformed byte becomes 3 */
    char *out = malloc(4 * (end - bytes) + 1);
    size_t n = 0;
    int pendingSpace = 0;
    while (p < end) {
        uint32_t c = next_code_point(&p, end);
        if (is_space(c)) {
            pendingSpace = n > 0;
            continue;
        }
        if (pendingSpace) {
            out[n++] = ' ';
            pendingSpace = 0;
        }
        n += put_code_point(to_lower(c), out + n);
    }
    out[n++] = '\0';

    jbyteArray expansion = (*env)->NewByteArray(env, (jsize) n);
    (*env)->SetByteArrayRegion(env, expansion, 0, (jsize) n, (jbyte *) out);
    jobjectArray result = (*env)->NewObjectArray(env, 1, (*env)->GetObjectClass(env, expansion), expansion);
    free(out);
    free(bytes);
    return result;
}
