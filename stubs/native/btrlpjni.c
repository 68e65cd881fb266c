/*
 * Stand-in for the RLP document-processing engine (libbtrlpjni), native code that can't be had.
 * It implements only the native methods of com.dorrolia.rlp.jni that RLP main and the JMX bean
 * rlp/jmx12/RLPEnvironmentManagement call, and does the plainest work, with no linguistic
 * analysis:
 * - an environment initializes from a definition file that must be readable; no settings are
 *   read from it;
 * - a context is made from any non-empty definition; its properties are those set on it;
 * - process_file splits the input file at whitespace and keeps the tokens as the context's
 *   result, then writes them, one a line, to the path in the context property "output", or to
 *   the input path with ".tokens" added. The input is taken as it is (an ASCII-based encoding).
 * Log messages (channel 0 warning, 1 error, 2 info) go to the log callback, or to stderr without
 * one, when the log levels set name their channel or "all"; the levels start as "error".
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* the interface version of com.dorrolia.rlp.jni that these functions implement */
#define HANDSHAKE_VALUE 710
#define BT_OK 1
#define ERR_ENVIRONMENT (-1)
#define ERR_CONTEXT (-2)
#define ERR_INPUT (-3)
#define ERR_OUTPUT (-4)

struct environment {
    char *definition;
};

struct property {
    char *name;
    char *value;
    struct property *next;
};

struct context {
    struct property *properties;
    char *result;   /* the tokens of the last input, one a line */
};

static char *root_directory;
static char log_levels[256] = "error";
static jobject log_callback;

static char *copy_string(JNIEnv *env, jstring s)
{
    if (s == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static void log_message(JNIEnv *env, int channel, const char *fmt, ...)
{
    static const char *names[] = {"warning", "error", "info"};
    if (!strstr(log_levels, "all") && !strstr(log_levels, names[channel])) {
        return;
    }
    char message[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(message, sizeof message, fmt, ap);
    va_end(ap);
    if (log_callback == NULL) {
        fprintf(stderr, "RLP %s: %s\n", names[channel], message);
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, log_callback);
    jmethodID method = (*env)->GetMethodID(env, cls, "message", "(ILjava/lang/String;)V");
    (*env)->CallVoidMethod(env, log_callback, method, (jint) channel, (*env)->NewStringUTF(env, message));
}

JNIEXPORT jint JNICALL Java_com_dorrolia_rlp_jni_get_1version_1handshake_1value(JNIEnv *env, jclass cls)
{
    return HANDSHAKE_VALUE;
}

JNIEXPORT void JNICALL Java_com_dorrolia_rlp_jni_set_1root_1directory(JNIEnv *env, jclass cls, jstring dir)
{
    free(root_directory);
    root_directory = copy_string(env, dir);
}

JNIEXPORT void JNICALL Java_com_dorrolia_rlp_jni_env_1set_1log_1callback(JNIEnv *env, jclass cls, jobject callback)
{
    if (log_callback != NULL) {
        (*env)->DeleteGlobalRef(env, log_callback);
    }
    log_callback = callback == NULL ? NULL : (*env)->NewGlobalRef(env, callback);
}

JNIEXPORT void JNICALL Java_com_dorrolia_rlp_jni_env_1set_1log_1level(JNIEnv *env, jclass cls, jstring levels)
{
    const char *chars = (*env)->GetStringUTFChars(env, levels, NULL);
    snprintf(log_levels, sizeof log_levels, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, levels, chars);
}

JNIEXPORT jlong JNICALL Java_com_dorrolia_rlp_jni_env_1create(JNIEnv *env, jclass cls)
{
    return (jlong) (intptr_t) calloc(1, sizeof(struct environment));
}

JNIEXPORT jint JNICALL Java_com_dorrolia_rlp_jni_env_1initialize_1from_1file(JNIEnv *env, jclass cls, jlong handle, jstring path)
{
    struct environment *e = (struct environment *) (intptr_t) handle;
    char *definition = copy_string(env, path);
    FILE *f = fopen(definition, "r");
    if (f == NULL) {
        log_message(env, 1, "can't read the environment definition %s", definition);
        free(definition);
        return ERR_ENVIRONMENT;
    }
    fclose(f);
    free(e->definition);
    e->definition = definition;
    log_message(env, 2, "environment initialized from %s, root %s", definition,
                root_directory ? root_directory : "(none)");
    return BT_OK;
}

JNIEXPORT void JNICALL Java_com_dorrolia_rlp_jni_env_1destroy(JNIEnv *env, jclass cls, jlong handle)
{
    struct environment *e = (struct environment *) (intptr_t) handle;
    free(e->definition);
    free(e);
}

JNIEXPORT jint JNICALL Java_com_dorrolia_rlp_jni_env_1get_1context_1from_1buffer(JNIEnv *env, jclass cls, jlong handle, jstring definition, jlongArray contextReturn)
{
    if ((*env)->GetStringLength(env, definition) == 0) {
        log_message(env, 1, "empty context definition");
        return ERR_CONTEXT;
    }
    jlong context = (jlong) (intptr_t) calloc(1, sizeof(struct context));
    (*env)->SetLongArrayRegion(env, contextReturn, 0, 1, &context);
    return BT_OK;
}

JNIEXPORT void JNICALL Java_com_dorrolia_rlp_jni_context_1set_1property(JNIEnv *env, jclass cls, jlong handle, jstring name, jstring value)
{
    struct context *c = (struct context *) (intptr_t) handle;
    char *n = copy_string(env, name);
    struct property *p = c->properties;
    while (p != NULL && strcmp(p->name, n) != 0) {
        p = p->next;
    }
    if (p == NULL) {
        p = calloc(1, sizeof *p);
        p->name = n;
        p->next = c->properties;
        c->properties = p;
    } else {
        free(n);
        free(p->value);
    }
    p->value = copy_string(env, value);
}

JNIEXPORT void JNICALL Java_com_dorrolia_rlp_jni_context_1destroy_1result_1storage(JNIEnv *env, jclass cls, jlong handle)
{
    struct context *c = (struct context *) (intptr_t) handle;
    free(c->result);
    c->result = NULL;
}

/* Called as ContextImplementation.process calls it: context, input path, encoding, language id,
   forced MIME type. */
JNIEXPORT jint JNICALL Java_com_dorrolia_rlp_jni_process_1file(JNIEnv *env, jclass cls, jlong handle, jstring inputPath, jstring encoding, jint language, jstring mimeType)
{
    struct context *c = (struct context *) (intptr_t) handle;
    char *input = copy_string(env, inputPath);
    FILE *in = fopen(input, "rb");
    if (in == NULL) {
        log_message(env, 1, "can't read %s", input);
        free(input);
        return ERR_INPUT;
    }
    /* room for a last newline and the terminator past the capacity */
    size_t size = 0, capacity = 4096;
    char *result = malloc(capacity + 2);
    int ch, tokens = 0, inToken = 0;
    while ((ch = getc(in)) != EOF) {
        int space = ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\f' || ch == '\v';
        if (space && !inToken) {
            continue;
        }
        if (size == capacity) {
            result = realloc(result, (capacity *= 2) + 2);
        }
        result[size++] = space ? '\n' : (char) ch;
        tokens += !inToken;
        inToken = !space;
    }
    fclose(in);
    if (inToken) {
        result[size++] = '\n';
    }
    result[size] = '\0';
    free(c->result);
    c->result = result;

    const char *output = NULL;
    for (struct property *p = c->properties; p != NULL; p = p->next) {
        if (strcmp(p->name, "output") == 0) {
            output = p->value;
        }
    }
    char *defaultOutput = malloc(strlen(input) + sizeof ".tokens");
    sprintf(defaultOutput, "%s.tokens", input);
    if (output == NULL) {
        output = defaultOutput;
    }
    FILE *out = fopen(output, "wb");
    int rc = BT_OK;
    if (out == NULL || fwrite(result, 1, size, out) != size) {
        log_message(env, 1, "can't write %s", output);
        rc = ERR_OUTPUT;
    } else {
        log_message(env, 2, "%s: %d tokens written to %s", input, tokens, output);
    }
    if (out != NULL && fclose(out) != 0) {
        rc = ERR_OUTPUT;
    }
    free(defaultOutput);
    free(input);
    return rc;
}

JNIEXPORT void JNICALL Java_com_dorrolia_rlp_jni_context_1destroy(JNIEnv *env, jclass cls, jlong handle)
{
    struct context *c = (struct context *) (intptr_t) handle;
    while (c->properties != NULL) {
        struct property *p = c->properties;
        c->properties = p->next;
        free(p->name);
        free(p->value);
        free(p);
    }
    free(c->result);
    free(c);
}

JNIEXPORT jstring JNICALL Java_com_dorrolia_rlp_jni_getErrorString(JNIEnv *env, jclass cls, jint code)
{
    switch (code) {
    case ERR_ENVIRONMENT: return (*env)->NewStringUTF(env, "the environment definition can't be read");
    case ERR_CONTEXT: return (*env)->NewStringUTF(env, "the context definition is empty");
    case ERR_INPUT: return (*env)->NewStringUTF(env, "the input can't be read");
    case ERR_OUTPUT: return (*env)->NewStringUTF(env, "the output can't be written");
    default: return (*env)->NewStringUTF(env, "unknown error");
    }
}
