/*
 * Stand-in for the PDF document part of libgenie that PDFDocument calls
 * (jp.co.fenrovex.android.genie.pdf.PDFDocument):
 *   jniHasPasswordSecurity(path)       - true when a password is needed to open or to print; calls
 *                                        back setPdfInfoByNative(pages, printable flag, AES-256,
 *                                        user password needed) first
 *   jniIsCorrectPassword(path, pw)     - the user or owner password opens the file (or it is not
 *                                        encrypted); on success calls back setPdfInfoByNative
 *   jniCalcAllPageSize(path, pw)       - calls back setMediaInchBoxArrayNative(MediaInchBox[]) with
 *                                        the MediaBox of every page in inches
 *
 * A small PDF reader: every "n g obj" of the file is indexed (a later definition wins, as in an
 * incremental update), object streams are unpacked (FlateDecode), the trailer (or the last
 * cross-reference stream) gives /Root, /Encrypt and /ID, and the page tree gives /Count and the
 * inherited /MediaBox of each page. The standard security handler is checked for real
 * (revisions 2-4 with RC4/MD5, 5 and 6 with SHA-2/AES); encrypted object streams are decrypted
 * with the file key. MD5, SHA-2, AES and inflate come from the Java runtime through JNI.
 */
#include "genie.h"

#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef unsigned char uc;

/* ---------------------------------------------------------------------------------------------
 * Crypto and inflate from the Java runtime
 * ------------------------------------------------------------------------------------------- */

static jbyteArray to_bytes(JNIEnv *env, const uc *data, size_t len)
{
    jbyteArray a = (*env)->NewByteArray(env, (jsize) len);
    if (a != NULL && len > 0) {
        (*env)->SetByteArrayRegion(env, a, 0, (jsize) len, (const jbyte *) data);
    }
    return a;
}

static uc *from_bytes(JNIEnv *env, jbyteArray a, size_t *len)
{
    if (a == NULL) {
        return NULL;
    }
    jsize n = (*env)->GetArrayLength(env, a);
    uc *out = malloc(n > 0 ? (size_t) n : 1);
    if (out != NULL) {
        (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) out);
        *len = (size_t) n;
    }
    return out;
}

static int failed(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

/* Digest of up to three parts with "MD5", "SHA-256", "SHA-384" or "SHA-512"; its length, or -1. */
static int digest(JNIEnv *env, const char *algorithm, const uc *a, size_t alen, const uc *b, size_t blen,
                  const uc *c, size_t clen, uc *out)
{
    jclass cls = (*env)->FindClass(env, "java/security/MessageDigest");
    if (cls == NULL) {
        failed(env);
        return -1;
    }
    jmethodID get = (*env)->GetStaticMethodID(env, cls, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;");
    jmethodID update = (*env)->GetMethodID(env, cls, "update", "([B)V");
    jmethodID done = (*env)->GetMethodID(env, cls, "digest", "()[B");
    jstring name = (*env)->NewStringUTF(env, algorithm);
    jobject md = (*env)->CallStaticObjectMethod(env, cls, get, name);
    int len = -1;
    if (!failed(env) && md != NULL) {
        const uc *parts[3] = { a, b, c };
        size_t lens[3] = { alen, blen, clen };
        for (int i = 0; i < 3; i++) {
            if (parts[i] != NULL && lens[i] > 0) {
                jbyteArray part = to_bytes(env, parts[i], lens[i]);
                (*env)->CallVoidMethod(env, md, update, part);
                (*env)->DeleteLocalRef(env, part);
            }
        }
        jbyteArray result = (*env)->CallObjectMethod(env, md, done);
        if (!failed(env) && result != NULL) {
            len = (*env)->GetArrayLength(env, result);
            (*env)->GetByteArrayRegion(env, result, 0, len, (jbyte *) out);
            (*env)->DeleteLocalRef(env, result);
        }
    }
    (*env)->DeleteLocalRef(env, md);
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, cls);
    return len;
}

/* AES-CBC without padding (iv NULL: zeros); a new buffer of len bytes, or NULL. */
static uc *aes_cbc(JNIEnv *env, int decrypt, const uc *key, size_t keylen, const uc *iv, const uc *in, size_t len)
{
    static const uc zero_iv[16];
    uc *out = NULL;
    jclass cipher_cls = (*env)->FindClass(env, "javax/crypto/Cipher");
    jclass key_cls = (*env)->FindClass(env, "javax/crypto/spec/SecretKeySpec");
    jclass iv_cls = (*env)->FindClass(env, "javax/crypto/spec/IvParameterSpec");
    if (cipher_cls == NULL || key_cls == NULL || iv_cls == NULL) {
        failed(env);
        return NULL;
    }
    jmethodID get = (*env)->GetStaticMethodID(env, cipher_cls, "getInstance", "(Ljava/lang/String;)Ljavax/crypto/Cipher;");
    jmethodID init = (*env)->GetMethodID(env, cipher_cls, "init", "(ILjava/security/Key;Ljava/security/spec/AlgorithmParameterSpec;)V");
    jmethodID final = (*env)->GetMethodID(env, cipher_cls, "doFinal", "([B)[B");
    jmethodID key_init = (*env)->GetMethodID(env, key_cls, "<init>", "([BLjava/lang/String;)V");
    jmethodID iv_init = (*env)->GetMethodID(env, iv_cls, "<init>", "([B)V");
    jstring transformation = (*env)->NewStringUTF(env, "AES/CBC/NoPadding");
    jstring aes = (*env)->NewStringUTF(env, "AES");
    jbyteArray key_bytes = to_bytes(env, key, keylen);
    jbyteArray iv_bytes = to_bytes(env, iv != NULL ? iv : zero_iv, 16);
    jbyteArray input = to_bytes(env, in, len);
    jobject cipher = (*env)->CallStaticObjectMethod(env, cipher_cls, get, transformation);
    jobject key_spec = (*env)->NewObject(env, key_cls, key_init, key_bytes, aes);
    jobject iv_spec = (*env)->NewObject(env, iv_cls, iv_init, iv_bytes);
    if (!failed(env) && cipher != NULL) {
        (*env)->CallVoidMethod(env, cipher, init, decrypt ? 2 : 1, key_spec, iv_spec);
        jbyteArray result = failed(env) ? NULL : (*env)->CallObjectMethod(env, cipher, final, input);
        size_t out_len = 0;
        if (!failed(env) && result != NULL) {
            out = from_bytes(env, result, &out_len);
        }
        (*env)->DeleteLocalRef(env, result);
    }
    (*env)->DeleteLocalRef(env, cipher);
    (*env)->DeleteLocalRef(env, key_spec);
    (*env)->DeleteLocalRef(env, iv_spec);
    (*env)->DeleteLocalRef(env, input);
    (*env)->DeleteLocalRef(env, iv_bytes);
    (*env)->DeleteLocalRef(env, key_bytes);
    (*env)->DeleteLocalRef(env, aes);
    (*env)->DeleteLocalRef(env, transformation);
    (*env)->DeleteLocalRef(env, iv_cls);
    (*env)->DeleteLocalRef(env, key_cls);
    (*env)->DeleteLocalRef(env, cipher_cls);
    return out;
}

/* zlib inflate; a new buffer, or NULL. */
static uc *inflate_data(JNIEnv *env, const uc *in, size_t len, size_t *out_len)
{
    jclass cls = (*env)->FindClass(env, "java/util/zip/Inflater");
    if (cls == NULL) {
        failed(env);
        return NULL;
    }
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jmethodID set_input = (*env)->GetMethodID(env, cls, "setInput", "([B)V");
    jmethodID inflate = (*env)->GetMethodID(env, cls, "inflate", "([B)I");
    jmethodID end = (*env)->GetMethodID(env, cls, "end", "()V");
    jobject inflater = (*env)->NewObject(env, cls, init);
    jbyteArray input = to_bytes(env, in, len);
    jbyteArray chunk = (*env)->NewByteArray(env, 65536);
    uc *out = NULL;
    size_t size = 0, cap = 0;
    int ok = !failed(env) && inflater != NULL && input != NULL && chunk != NULL;
    if (ok) {
        (*env)->CallVoidMethod(env, inflater, set_input, input);
        ok = !failed(env);
    }
    while (ok) {
        jint n = (*env)->CallIntMethod(env, inflater, inflate, chunk);
        if (failed(env)) {
            /* a damaged tail still leaves what was inflated so far */
            break;
        }
        if (n > 0) {
            if (size + (size_t) n > cap) {
                cap = (size + (size_t) n) * 2;
                uc *grown = realloc(out, cap);
                if (grown == NULL) {
                    ok = 0;
                    break;
                }
                out = grown;
            }
            (*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *) out + size);
            size += (size_t) n;
        } else {
            /* finished, or the input (or a dictionary) is missing */
            break;
        }
    }
    if (inflater != NULL) {
        (*env)->CallVoidMethod(env, inflater, end);
        failed(env);
    }
    (*env)->DeleteLocalRef(env, chunk);
    (*env)->DeleteLocalRef(env, input);
    (*env)->DeleteLocalRef(env, inflater);
    (*env)->DeleteLocalRef(env, cls);
    if (!ok || out == NULL) {
        free(out);
        return NULL;
    }
    *out_len = size;
    return out;
}

static void rc4(const uc *key, size_t keylen, const uc *in, uc *out, size_t len)
{
    uc s[256];
    for (int i = 0; i < 256; i++) {
        s[i] = (uc) i;
    }
    for (int i = 0, j = 0; i < 256; i++) {
        j = (j + s[i] + key[i % keylen]) & 0xff;
        uc t = s[i]; s[i] = s[j]; s[j] = t;
    }
    for (size_t k = 0, i = 0, j = 0; k < len; k++) {
        i = (i + 1) & 0xff;
        j = (j + s[i]) & 0xff;
        uc t = s[i]; s[i] = s[j]; s[j] = t;
        out[k] = in[k] ^ s[(s[i] + s[j]) & 0xff];
    }
}

/* ---------------------------------------------------------------------------------------------
 * Objects
 * ------------------------------------------------------------------------------------------- */

enum { T_NULL, T_BOOL, T_NUM, T_STR, T_NAME, T_ARRAY, T_DICT, T_REF };

struct obj {
    int type;
    double num;                 /* T_BOOL, T_NUM */
    int ref_num;                /* T_REF */
    uc *str;                    /* T_STR bytes, T_NAME text (NUL-terminated) */
    size_t len;
    int count;                  /* T_ARRAY items, T_DICT entries */
    struct obj **items;
    char **keys;                /* T_DICT */
};

static void obj_free(struct obj *o)
{
    if (o == NULL) {
        return;
    }
    for (int i = 0; i < o->count; i++) {
        obj_free(o->items[i]);
        if (o->keys != NULL) {
            free(o->keys[i]);
        }
    }
    free(o->items);
    free(o->keys);
    free(o->str);
    free(o);
}

static struct obj *obj_new(int type)
{
    struct obj *o = calloc(1, sizeof(*o));
    if (o != NULL) {
        o->type = type;
    }
    return o;
}

static int obj_add(struct obj *o, char *key, struct obj *item)
{
    struct obj **items = realloc(o->items, sizeof(*items) * (size_t) (o->count + 1));
    if (items == NULL) {
        return 0;
    }
    o->items = items;
    if (o->type == T_DICT) {
        char **keys = realloc(o->keys, sizeof(*keys) * (size_t) (o->count + 1));
        if (keys == NULL) {
            return 0;
        }
        o->keys = keys;
        o->keys[o->count] = key;
    }
    o->items[o->count++] = item;
    return 1;
}

static struct obj *dict_get(const struct obj *d, const char *key)
{
    if (d == NULL || d->type != T_DICT) {
        return NULL;
    }
    for (int i = d->count - 1; i >= 0; i--) {
        if (strcmp(d->keys[i], key) == 0) {
            return d->items[i];
        }
    }
    return NULL;
}

static int is_space(int c)
{
    return c == 0 || c == '\t' || c == '\n' || c == '\f' || c == '\r' || c == ' ';
}

static int is_delim(int c)
{
    return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{' || c == '}'
            || c == '/' || c == '%';
}

static void skip_space(const uc **pp, const uc *end)
{
    const uc *p = *pp;
    while (p < end) {
        if (is_space(*p)) {
            p++;
        } else if (*p == '%') {
            while (p < end && *p != '\n' && *p != '\r') {
                p++;
            }
        } else {
            break;
        }
    }
    *pp = p;
}

static int hex_value(int c)
{
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* Reads an unsigned integer token; 1 when there is one. */
static int read_uint(const uc **pp, const uc *end, long *value)
{
    const uc *p = *pp;
    long v = 0;
    if (p >= end || *p < '0' || *p > '9') {
        return 0;
    }
    while (p < end && *p >= '0' && *p <= '9') {
        if (v < 100000000000L) {
            v = v * 10 + (*p - '0');
        }
        p++;
    }
    if (p < end && !is_space(*p) && !is_delim(*p)) {
        return 0;
    }
    *value = v;
    *pp = p;
    return 1;
}

static struct obj *parse_value(const uc **pp, const uc *end, int depth);

static struct obj *parse_string(const uc **pp, const uc *end)
{
    const uc *p = *pp + 1;
    struct obj *o = obj_new(T_STR);
    uc *s = malloc((size_t) (end - p) + 1);
    if (o == NULL || s == NULL) {
        free(s);
        obj_free(o);
        return NULL;
    }
    size_t n = 0;
    int nesting = 1;
    while (p < end) {
        uc c = *p++;
        if (c == '\\' && p < end) {
            c = *p++;
            switch (c) {
            case 'n': s[n++] = '\n'; break;
            case 'r': s[n++] = '\r'; break;
            case 't': s[n++] = '\t'; break;
            case 'b': s[n++] = '\b'; break;
            case 'f': s[n++] = '\f'; break;
            case '\r': if (p < end && *p == '\n') p++; break;
            case '\n': break;
            default:
                if (c >= '0' && c <= '7') {
                    int v = c - '0';
                    for (int k = 0; k < 2 && p < end && *p >= '0' && *p <= '7'; k++) {
                        v = v * 8 + (*p++ - '0');
                    }
                    s[n++] = (uc) v;
                } else {
                    s[n++] = c;
                }
            }
        } else if (c == '(') {
            nesting++;
            s[n++] = c;
        } else if (c == ')') {
            if (--nesting == 0) {
                break;
            }
            s[n++] = c;
        } else {
            s[n++] = c;
        }
    }
    o->str = s;
    o->len = n;
    *pp = p;
    return o;
}

static struct obj *parse_hex_string(const uc **pp, const uc *end)
{
    const uc *p = *pp + 1;
    struct obj *o = obj_new(T_STR);
    uc *s = malloc((size_t) (end - p) / 2 + 2);
    if (o == NULL || s == NULL) {
        free(s);
        obj_free(o);
        return NULL;
    }
    size_t n = 0;
    int high = -1;
    while (p < end && *p != '>') {
        int v = hex_value(*p++);
        if (v < 0) {
            continue;
        }
        if (high < 0) {
            high = v;
        } else {
            s[n++] = (uc) (high * 16 + v);
            high = -1;
        }
    }
    if (high >= 0) {
        s[n++] = (uc) (high * 16);
    }
    if (p < end) {
        p++;
    }
    o->str = s;
    o->len = n;
    *pp = p;
    return o;
}

static char *parse_name_text(const uc **pp, const uc *end)
{
    const uc *p = *pp + 1;
    const uc *start = p;
    while (p < end && !is_space(*p) && !is_delim(*p)) {
        p++;
    }
    char *name = malloc((size_t) (p - start) + 1);
    if (name == NULL) {
        return NULL;
    }
    size_t n = 0;
    for (const uc *q = start; q < p; q++) {
        if (*q == '#' && q + 2 < p && hex_value(q[1]) >= 0 && hex_value(q[2]) >= 0) {
            name[n++] = (char) (hex_value(q[1]) * 16 + hex_value(q[2]));
            q += 2;
        } else {
            name[n++] = (char) *q;
        }
    }
    name[n] = '\0';
    *pp = p;
    return name;
}

static struct obj *parse_value(const uc **pp, const uc *end, int depth)
{
    skip_space(pp, end);
    const uc *p = *pp;
    if (p >= end || depth > 100) {
        return NULL;
    }
    struct obj *o = NULL;
    if (*p == '/') {
        char *name = parse_name_text(pp, end);
        o = name != NULL ? obj_new(T_NAME) : NULL;
        if (o == NULL) {
            free(name);
            return NULL;
        }
        o->str = (uc *) name;
        o->len = strlen(name);
        return o;
    }
    if (*p == '(') {
        return parse_string(pp, end);
    }
    if (*p == '<' && p + 1 < end && p[1] == '<') {
        o = obj_new(T_DICT);
        *pp = p + 2;
        while (o != NULL) {
            skip_space(pp, end);
            if (*pp >= end) {
                break;
            }
            if (**pp == '>') {
                *pp += (*pp + 1 < end && (*pp)[1] == '>') ? 2 : 1;
                break;
            }
            if (**pp != '/') {
                /* not a key: skip the token */
                obj_free(parse_value(pp, end, depth + 1));
                if (*pp < end && !is_space(**pp) && **pp != '/' && **pp != '>') {
                    (*pp)++;
                }
                continue;
            }
            char *key = parse_name_text(pp, end);
            struct obj *value = parse_value(pp, end, depth + 1);
            if (key == NULL || value == NULL || !obj_add(o, key, value)) {
                free(key);
                obj_free(value);
                if (key == NULL || value == NULL) {
                    continue;
                }
                break;
            }
        }
        return o;
    }
    if (*p == '<') {
        return parse_hex_string(pp, end);
    }
    if (*p == '[') {
        o = obj_new(T_ARRAY);
        *pp = p + 1;
        while (o != NULL) {
            skip_space(pp, end);
            if (*pp >= end) {
                break;
            }
            if (**pp == ']') {
                (*pp)++;
                break;
            }
            const uc *before = *pp;
            struct obj *item = parse_value(pp, end, depth + 1);
            if (item == NULL) {
                if (*pp == before) {
                    (*pp)++;
                }
                continue;
            }
            if (!obj_add(o, NULL, item)) {
                obj_free(item);
                break;
            }
        }
        return o;
    }
    if ((*p >= '0' && *p <= '9') || *p == '-' || *p == '+' || *p == '.') {
        /* "n g R" is a reference */
        const uc *q = p;
        long num, gen;
        if (read_uint(&q, end, &num)) {
            const uc *r = q;
            skip_space(&r, end);
            if (read_uint(&r, end, &gen)) {
                skip_space(&r, end);
                if (r < end && *r == 'R' && (r + 1 >= end || is_space(r[1]) || is_delim(r[1]))) {
                    o = obj_new(T_REF);
                    if (o != NULL) {
                        o->ref_num = (int) num;
                    }
                    *pp = r + 1;
                    return o;
                }
            }
        }
        char buf[64];
        size_t n = 0;
        while (p < end && n < sizeof(buf) - 1 && ((*p >= '0' && *p <= '9') || *p == '-' || *p == '+' || *p == '.')) {
            buf[n++] = (char) *p++;
        }
        buf[n] = '\0';
        o = obj_new(T_NUM);
        if (o != NULL) {
            o->num = strtod(buf, NULL);
        }
        *pp = p;
        return o;
    }
    /* keyword */
    const uc *start = p;
    while (p < end && !is_space(*p) && !is_delim(*p)) {
        p++;
    }
    if (p == start) {
        p++;
    }
    *pp = p;
    if (p - start == 4 && memcmp(start, "true", 4) == 0) {
        o = obj_new(T_BOOL);
        if (o != NULL) {
            o->num = 1;
        }
        return o;
    }
    if (p - start == 5 && memcmp(start, "false", 5) == 0) {
        return obj_new(T_BOOL);
    }
    return obj_new(T_NULL);
}

/* ---------------------------------------------------------------------------------------------
 * The document
 * ------------------------------------------------------------------------------------------- */

struct location {
    int defined;
    int stream;                 /* index+1 of the unpacked object stream holding it, 0 in the file */
    size_t offset;              /* of the object body */
};

struct unpacked {
    uc *data;
    size_t len;
};

struct pdf {
    JNIEnv *env;
    uc *data;
    size_t len;
    struct location *objs;
    int nobjs;
    struct unpacked *streams;
    int nstreams;
    struct obj *trailer;
    /* security */
    int encrypted;
    int V, R, P, key_bits, encrypt_metadata;
    int stream_crypt;           /* 0 none, 1 RC4, 2 AES */
    uc O[48], U[48], OE[32], UE[32];
    size_t o_len, u_len;
    uc id0[64];
    size_t id0_len;
    uc key[32];
    size_t key_len;
    int have_key;
};

static int set_location(struct pdf *pdf, long num, int stream, size_t offset)
{
    if (num < 0 || num > 10000000) {
        return 1;
    }
    if (num >= pdf->nobjs) {
        int n = (int) num + 1024;
        struct location *grown = realloc(pdf->objs, sizeof(*grown) * (size_t) n);
        if (grown == NULL) {
            return 0;
        }
        memset(grown + pdf->nobjs, 0, sizeof(*grown) * (size_t) (n - pdf->nobjs));
        pdf->objs = grown;
        pdf->nobjs = n;
    }
    pdf->objs[num].defined = 1;
    pdf->objs[num].stream = stream;
    pdf->objs[num].offset = offset;
    return 1;
}

/* Indexes every "n g obj" in the file; a later one replaces an earlier one. */
static int index_objects(struct pdf *pdf)
{
    const uc *d = pdf->data;
    for (size_t i = 1; i + 3 <= pdf->len; i++) {
        if (d[i] != 'o' || memcmp(d + i, "obj", 3) != 0 || !is_space(d[i - 1])
                || (i + 3 < pdf->len && !is_space(d[i + 3]) && !is_delim(d[i + 3]))) {
            continue;
        }
        size_t j = i - 1;
        while (j > 0 && is_space(d[j])) j--;
        size_t gen_end = j + 1;
        while (j > 0 && d[j] >= '0' && d[j] <= '9') j--;
        if (j + 1 == gen_end || !is_space(d[j])) continue;
        while (j > 0 && is_space(d[j])) j--;
        size_t num_end = j + 1;
        while (j > 0 && d[j] >= '0' && d[j] <= '9') j--;
        size_t num_start = (d[j] >= '0' && d[j] <= '9') ? j : j + 1;
        if (num_start == num_end || (num_start > 0 && !is_space(d[num_start - 1]) && !is_delim(d[num_start - 1]))) {
            continue;
        }
        long num = strtol((const char *) d + num_start, NULL, 10);
        if (!set_location(pdf, num, 0, i + 3)) {
            return 0;
        }
    }
    return 1;
}

/* The body of object num: its value, and for a stream its raw data. */
static struct obj *load_object(struct pdf *pdf, int num, const uc **stream, size_t *stream_len);

static struct obj *resolve(struct pdf *pdf, struct obj *o, struct obj **owned)
{
    *owned = NULL;
    if (o != NULL && o->type == T_REF) {
        *owned = load_object(pdf, o->ref_num, NULL, NULL);
        return *owned;
    }
    return o;
}

static long number_of(struct pdf *pdf, struct obj *o, long def)
{
    struct obj *owned;
    struct obj *v = resolve(pdf, o, &owned);
    long n = (v != NULL && (v->type == T_NUM || v->type == T_BOOL)) ? (long) v->num : def;
    obj_free(owned);
    return n;
}

static int name_is(const struct obj *o, const char *name)
{
    return o != NULL && o->type == T_NAME && strcmp((const char *) o->str, name) == 0;
}

static struct obj *load_object(struct pdf *pdf, int num, const uc **stream, size_t *stream_len)
{
    if (num < 0 || num >= pdf->nobjs || !pdf->objs[num].defined) {
        return NULL;
    }
    struct location *loc = &pdf->objs[num];
    const uc *base = loc->stream ? pdf->streams[loc->stream - 1].data : pdf->data;
    size_t len = loc->stream ? pdf->streams[loc->stream - 1].len : pdf->len;
    const uc *p = base + loc->offset;
    const uc *end = base + len;
    struct obj *o = parse_value(&p, end, 0);
    if (stream == NULL || o == NULL || o->type != T_DICT || loc->stream) {
        return o;
    }
    /* stream data follows "stream" and one end of line */
    skip_space(&p, end);
    *stream = NULL;
    if (end - p < 6 || memcmp(p, "stream", 6) != 0) {
        return o;
    }
    p += 6;
    if (p < end && *p == '\r') p++;
    if (p < end && *p == '\n') p++;
    long length = number_of(pdf, dict_get(o, "Length"), -1);
    if (length < 0 || length > end - p) {
        /* unusable /Length: up to "endstream" */
        const uc *q = p;
        while (q + 9 <= end && memcmp(q, "endstream", 9) != 0) q++;
        length = q - p;
        while (length > 0 && (p[length - 1] == '\n' || p[length - 1] == '\r')) length--;
    }
    *stream = p;
    *stream_len = (size_t) length;
    return o;
}

/* Key of one object (algorithm 1); 0 when none. */
static size_t object_key(struct pdf *pdf, int num, int gen, uc *out)
{
    if (pdf->R >= 5) {
        memcpy(out, pdf->key, pdf->key_len);
        return pdf->key_len;
    }
    uc extra[9] = {
        (uc) num, (uc) (num >> 8), (uc) (num >> 16), (uc) gen, (uc) (gen >> 8), 's', 'A', 'l', 'T'
    };
    uc hash[64];
    if (digest(pdf->env, "MD5", pdf->key, pdf->key_len, extra, pdf->stream_crypt == 2 ? 9 : 5, NULL, 0, hash) != 16) {
        return 0;
    }
    size_t n = pdf->key_len + 5 < 16 ? pdf->key_len + 5 : 16;
    memcpy(out, hash, n);
    return n;
}

/* Decrypted and decoded data of a stream object; a new buffer or NULL. */
static uc *stream_data(struct pdf *pdf, int num, struct obj *dict, const uc *raw, size_t raw_len, size_t *out_len)
{
    uc *data = malloc(raw_len > 0 ? raw_len : 1);
    if (data == NULL) {
        return NULL;
    }
    memcpy(data, raw, raw_len);
    size_t len = raw_len;
    if (pdf->encrypted && pdf->stream_crypt != 0) {
        uc key[32];
        size_t key_len = pdf->have_key ? object_key(pdf, num, 0, key) : 0;
        if (key_len == 0) {
            free(data);
            return NULL;
        }
        if (pdf->stream_crypt == 1) {
            rc4(key, key_len, data, data, len);
        } else {
            uc *plain = len >= 32 && len % 16 == 0
                    ? aes_cbc(pdf->env, 1, key, key_len, data, data + 16, len - 16) : NULL;
            free(data);
            if (plain == NULL) {
                return NULL;
            }
            data = plain;
            len -= 16;
            size_t pad = len > 0 ? data[len - 1] : 0;
            if (pad >= 1 && pad <= 16 && pad <= len) {
                len -= pad;
            }
        }
    }
    struct obj *filter = dict_get(dict, "Filter");
    if (filter != NULL && filter->type == T_ARRAY && filter->count == 1) {
        filter = filter->items[0];
    }
    if (name_is(filter, "FlateDecode")) {
        size_t inflated_len = 0;
        uc *inflated = inflate_data(pdf->env, data, len, &inflated_len);
        free(data);
        data = inflated;
        len = inflated_len;
    } else if (filter != NULL && filter->type != T_NULL) {
        free(data);
        return NULL;
    }
    *out_len = len;
    return data;
}

/* Indexes the objects packed in object streams (not redefined in the file itself). */
static void index_object_streams(struct pdf *pdf)
{
    int count = pdf->nobjs;
    for (int num = 0; num < count; num++) {
        if (!pdf->objs[num].defined || pdf->objs[num].stream) {
            continue;
        }
        const uc *raw = NULL;
        size_t raw_len = 0;
        struct obj *dict = load_object(pdf, num, &raw, &raw_len);
        if (dict == NULL || raw == NULL || !name_is(dict_get(dict, "Type"), "ObjStm")) {
            obj_free(dict);
            continue;
        }
        long n = number_of(pdf, dict_get(dict, "N"), 0);
        long first = number_of(pdf, dict_get(dict, "First"), 0);
        size_t len = 0;
        uc *data = stream_data(pdf, num, dict, raw, raw_len, &len);
        obj_free(dict);
        struct unpacked *grown = data != NULL ? realloc(pdf->streams, sizeof(*grown) * (size_t) (pdf->nstreams + 1)) : NULL;
        if (grown == NULL) {
            free(data);
            continue;
        }
        pdf->streams = grown;
        pdf->streams[pdf->nstreams].data = data;
        pdf->streams[pdf->nstreams].len = len;
        pdf->nstreams++;
        const uc *p = data;
        const uc *end = data + len;
        for (long k = 0; k < n; k++) {
            long obj_num, offset;
            skip_space(&p, end);
            if (!read_uint(&p, end, &obj_num)) break;
            skip_space(&p, end);
            if (!read_uint(&p, end, &offset)) break;
            if (first + offset < 0 || (size_t) (first + offset) >= len) continue;
            if (obj_num >= 0 && (obj_num >= pdf->nobjs || !pdf->objs[obj_num].defined)) {
                set_location(pdf, obj_num, pdf->nstreams, (size_t) (first + offset));
            }
        }
    }
}

/* The last trailer dictionary, or the dictionary of the last cross-reference stream. */
static struct obj *find_trailer(struct pdf *pdf)
{
    const uc *d = pdf->data;
    for (size_t i = pdf->len >= 7 ? pdf->len - 7 : 0; i > 0; i--) {
        if (d[i] == 't' && memcmp(d + i, "trailer", 7) == 0) {
            const uc *p = d + i + 7;
            struct obj *t = parse_value(&p, d + pdf->len, 0);
            if (t != NULL && t->type == T_DICT && dict_get(t, "Root") != NULL) {
                return t;
            }
            obj_free(t);
        }
    }
    struct obj *best = NULL;
    size_t best_offset = 0;
    for (int num = 0; num < pdf->nobjs; num++) {
        if (!pdf->objs[num].defined || pdf->objs[num].stream || pdf->objs[num].offset < best_offset) {
            continue;
        }
        struct obj *o = load_object(pdf, num, NULL, NULL);
        if (o != NULL && name_is(dict_get(o, "Type"), "XRef") && dict_get(o, "Root") != NULL) {
            obj_free(best);
            best = o;
            best_offset = pdf->objs[num].offset;
        } else {
            obj_free(o);
        }
    }
    return best;
}

/* ---------------------------------------------------------------------------------------------
 * Standard security handler
 * ------------------------------------------------------------------------------------------- */

static const uc password_pad[32] = {
    0x28, 0xBF, 0x4E, 0x5E, 0x4E, 0x75, 0x8A, 0x41, 0x64, 0x00, 0x4E, 0x56, 0xFF, 0xFA, 0x01, 0x08,
    0x2E, 0x2E, 0x00, 0xB6, 0xD0, 0x68, 0x3E, 0x80, 0x2F, 0x0C, 0xA9, 0xFE, 0x64, 0x53, 0x69, 0x7A
};

static void copy_string(const struct obj *o, uc *out, size_t max, size_t *len)
{
    *len = 0;
    if (o != NULL && o->type == T_STR) {
        *len = o->len < max ? o->len : max;
        memcpy(out, o->str, *len);
    }
}

static int read_encryption(struct pdf *pdf)
{
    struct obj *owned;
    struct obj *enc = resolve(pdf, dict_get(pdf->trailer, "Encrypt"), &owned);
    if (enc == NULL || enc->type != T_DICT) {
        obj_free(owned);
        return 0;
    }
    pdf->encrypted = 1;
    pdf->V = (int) number_of(pdf, dict_get(enc, "V"), 0);
    pdf->R = (int) number_of(pdf, dict_get(enc, "R"), 2);
    pdf->P = (int) (int32_t) (uint32_t) number_of(pdf, dict_get(enc, "P"), -1);
    pdf->key_bits = (int) number_of(pdf, dict_get(enc, "Length"), 40);
    struct obj *meta = dict_get(enc, "EncryptMetadata");
    pdf->encrypt_metadata = !(meta != NULL && meta->type == T_BOOL && meta->num == 0);
    copy_string(dict_get(enc, "O"), pdf->O, sizeof(pdf->O), &pdf->o_len);
    copy_string(dict_get(enc, "U"), pdf->U, sizeof(pdf->U), &pdf->u_len);
    size_t n;
    copy_string(dict_get(enc, "OE"), pdf->OE, sizeof(pdf->OE), &n);
    copy_string(dict_get(enc, "UE"), pdf->UE, sizeof(pdf->UE), &n);
    struct obj *ids = dict_get(pdf->trailer, "ID");
    if (ids != NULL && ids->type == T_ARRAY && ids->count > 0) {
        copy_string(ids->items[0], pdf->id0, sizeof(pdf->id0), &pdf->id0_len);
    }
    /* how streams are encrypted */
    pdf->stream_crypt = 1;
    if (pdf->V >= 5) {
        pdf->stream_crypt = 2;
    } else if (pdf->V == 4) {
        struct obj *stmf = dict_get(enc, "StmF");
        struct obj *filter = name_is(stmf, "Identity") ? NULL
                : dict_get(dict_get(enc, "CF"), stmf != NULL && stmf->type == T_NAME ? (const char *) stmf->str : "StdCF");
        struct obj *cfm = dict_get(filter, "CFM");
        pdf->stream_crypt = name_is(stmf, "Identity") ? 0 : name_is(cfm, "AESV2") ? 2 : name_is(cfm, "None") ? 0 : 1;
        if (pdf->key_bits < 40) {
            pdf->key_bits = 128;
        }
    }
    obj_free(owned);
    return 1;
}

/* Algorithm 2: file key from a (padded) password, revisions 2-4. */
static size_t key_r234(struct pdf *pdf, const uc *pw, size_t pw_len, uc *key)
{
    uc padded[32];
    size_t n = pw_len < 32 ? pw_len : 32;
    memcpy(padded, pw, n);
    memcpy(padded + n, password_pad, 32 - n);
    uc p[8] = { (uc) pdf->P, (uc) (pdf->P >> 8), (uc) (pdf->P >> 16), (uc) (pdf->P >> 24), 0xff, 0xff, 0xff, 0xff };
    uc hash[64];
    size_t key_len = pdf->R == 2 ? 5 : (size_t) pdf->key_bits / 8;
    if (key_len < 5 || key_len > 16) {
        key_len = pdf->R == 2 ? 5 : 16;
    }
    uc first[68];
    memcpy(first, padded, 32);
    memcpy(first + 32, pdf->O, 32);
    memcpy(first + 64, p, 4);
    /* password, O, P, the first ID, and 0xffffffff when revision 4 leaves metadata in clear */
    int no_metadata = pdf->R >= 4 && !pdf->encrypt_metadata;
    if (digest(pdf->env, "MD5", first, 68, pdf->id0, pdf->id0_len, no_metadata ? p + 4 : NULL, 4, hash) != 16) {
        return 0;
    }
    if (pdf->R >= 3) {
        for (int i = 0; i < 50; i++) {
            if (digest(pdf->env, "MD5", hash, key_len, NULL, 0, NULL, 0, hash) != 16) return 0;
        }
    }
    memcpy(key, hash, key_len);
    return key_len;
}

/* Algorithms 4/5 and 6: whether key opens the file as the user's. */
static int user_key_ok(struct pdf *pdf, const uc *key, size_t key_len)
{
    uc out[32];
    if (pdf->R == 2) {
        rc4(key, key_len, password_pad, out, 32);
        return pdf->u_len >= 32 && memcmp(out, pdf->U, 32) == 0;
    }
    uc hash[64];
    if (digest(pdf->env, "MD5", password_pad, 32, pdf->id0, pdf->id0_len, NULL, 0, hash) != 16) {
        return 0;
    }
    rc4(key, key_len, hash, out, 16);
    for (int i = 1; i <= 19; i++) {
        uc k[16];
        for (size_t j = 0; j < key_len; j++) k[j] = key[j] ^ (uc) i;
        rc4(k, key_len, out, out, 16);
    }
    return pdf->u_len >= 16 && memcmp(out, pdf->U, 16) == 0;
}

static int open_r234(struct pdf *pdf, const uc *pw, size_t pw_len, int user_only)
{
    uc key[16];
    size_t key_len = key_r234(pdf, pw, pw_len, key);
    if (key_len > 0 && user_key_ok(pdf, key, key_len)) {
        memcpy(pdf->key, key, key_len);
        pdf->key_len = key_len;
        return 1;
    }
    if (user_only) {
        return 0;
    }
    /* algorithm 7: the owner password recovers the user password from /O */
    uc padded[32], hash[64];
    size_t n = pw_len < 32 ? pw_len : 32;
    memcpy(padded, pw, n);
    memcpy(padded + n, password_pad, 32 - n);
    if (digest(pdf->env, "MD5", padded, 32, NULL, 0, NULL, 0, hash) != 16) {
        return 0;
    }
    size_t rc4_len = pdf->R == 2 ? 5 : (size_t) pdf->key_bits / 8;
    if (rc4_len < 5 || rc4_len > 16) rc4_len = pdf->R == 2 ? 5 : 16;
    if (pdf->R >= 3) {
        for (int i = 0; i < 50; i++) {
            if (digest(pdf->env, "MD5", hash, 16, NULL, 0, NULL, 0, hash) != 16) return 0;
        }
    }
    uc user[32];
    memcpy(user, pdf->O, 32);
    if (pdf->R == 2) {
        rc4(hash, rc4_len, user, user, 32);
    } else {
        for (int i = 19; i >= 0; i--) {
            uc k[16];
            for (size_t j = 0; j < rc4_len; j++) k[j] = hash[j] ^ (uc) i;
            rc4(k, rc4_len, user, user, 32);
        }
    }
    /* the recovered user password is already padded */
    key_len = key_r234(pdf, user, 32, key);
    if (key_len > 0 && user_key_ok(pdf, key, key_len)) {
        memcpy(pdf->key, key, key_len);
        pdf->key_len = key_len;
        return 1;
    }
    return 0;
}

/* Algorithm 2.B (revision 6), or plain SHA-256 (revision 5). */
static int hash_r56(struct pdf *pdf, const uc *pw, size_t pw_len, const uc *salt, const uc *udata, size_t udata_len,
                    uc *out)
{
    uc k[64];
    int k_len = digest(pdf->env, "SHA-256", pw, pw_len, salt, 8, udata, udata_len, k);
    if (k_len != 32) {
        return 0;
    }
    if (pdf->R == 5) {
        memcpy(out, k, 32);
        return 1;
    }
    size_t block = pw_len + 64 + udata_len;
    uc *k1 = malloc(block * 64);
    if (k1 == NULL) {
        return 0;
    }
    for (int round = 0;; ) {
        size_t unit = pw_len + (size_t) k_len + udata_len;
        for (int r = 0; r < 64; r++) {
            memcpy(k1 + r * unit, pw, pw_len);
            memcpy(k1 + r * unit + pw_len, k, (size_t) k_len);
            memcpy(k1 + r * unit + pw_len + (size_t) k_len, udata, udata_len);
        }
        uc *e = aes_cbc(pdf->env, 0, k, 16, k + 16, k1, unit * 64);
        if (e == NULL) {
            free(k1);
            return 0;
        }
        int sum = 0;
        for (int i = 0; i < 16; i++) sum += e[i];
        const char *algorithm = sum % 3 == 0 ? "SHA-256" : sum % 3 == 1 ? "SHA-384" : "SHA-512";
        k_len = digest(pdf->env, algorithm, e, unit * 64, NULL, 0, NULL, 0, k);
        uc last = e[unit * 64 - 1];
        free(e);
        if (k_len <= 0) {
            free(k1);
            return 0;
        }
        round++;
        if (round >= 64 && last <= round - 32) {
            break;
        }
    }
    free(k1);
    memcpy(out, k, 32);
    return 1;
}

static int open_r56(struct pdf *pdf, const uc *pw, size_t pw_len, int user_only)
{
    if (pw_len > 127) pw_len = 127;
    uc hash[32];
    if (pdf->u_len < 48) {
        return 0;
    }
    /* user password: hash(pw, validation salt) = U[0..32]; key = AES(hash(pw, key salt), UE) */
    if (hash_r56(pdf, pw, pw_len, pdf->U + 32, NULL, 0, hash) && memcmp(hash, pdf->U, 32) == 0
            && hash_r56(pdf, pw, pw_len, pdf->U + 40, NULL, 0, hash)) {
        uc *key = aes_cbc(pdf->env, 1, hash, 32, NULL, pdf->UE, 32);
        if (key != NULL) {
            memcpy(pdf->key, key, 32);
            pdf->key_len = 32;
            free(key);
            return 1;
        }
    }
    if (user_only || pdf->o_len < 48) {
        return 0;
    }
    if (hash_r56(pdf, pw, pw_len, pdf->O + 32, pdf->U, 48, hash) && memcmp(hash, pdf->O, 32) == 0
            && hash_r56(pdf, pw, pw_len, pdf->O + 40, pdf->U, 48, hash)) {
        uc *key = aes_cbc(pdf->env, 1, hash, 32, NULL, pdf->OE, 32);
        if (key != NULL) {
            memcpy(pdf->key, key, 32);
            pdf->key_len = 32;
            free(key);
            return 1;
        }
    }
    return 0;
}

static int open_with(struct pdf *pdf, const char *password, int user_only)
{
    const uc *pw = (const uc *) (password != NULL ? password : "");
    size_t pw_len = strlen((const char *) pw);
    if (pdf->o_len < 32 || pdf->u_len < 32) {
        return 0;
    }
    return pdf->R >= 5 ? open_r56(pdf, pw, pw_len, user_only) : open_r234(pdf, pw, pw_len, user_only);
}

/* ---------------------------------------------------------------------------------------------
 * Page tree
 * ------------------------------------------------------------------------------------------- */

static int add_page(struct genie_pdf_info *info, double w, double h)
{
    struct genie_page *grown = realloc(info->pages, sizeof(*grown) * (size_t) (info->npages + 1));
    if (grown == NULL) {
        return 0;
    }
    info->pages = grown;
    info->pages[info->npages].width_inch = w / 72.0;
    info->pages[info->npages].height_inch = h / 72.0;
    info->npages++;
    return 1;
}

static int media_box(struct pdf *pdf, struct obj *node, double box[4])
{
    struct obj *owned;
    struct obj *mb = resolve(pdf, dict_get(node, "MediaBox"), &owned);
    int found = 0;
    if (mb != NULL && mb->type == T_ARRAY && mb->count == 4) {
        found = 1;
        for (int i = 0; i < 4; i++) {
            struct obj *v_owned;
            struct obj *v = resolve(pdf, mb->items[i], &v_owned);
            box[i] = v != NULL && v->type == T_NUM ? v->num : 0;
            obj_free(v_owned);
        }
    }
    obj_free(owned);
    return found;
}

static void walk_pages(struct pdf *pdf, struct obj *node, const double inherited[4], int depth,
                       struct genie_pdf_info *info)
{
    if (node == NULL || node->type != T_DICT || depth > 64 || info->npages > 1000000) {
        return;
    }
    double box[4];
    if (!media_box(pdf, node, box)) {
        memcpy(box, inherited, sizeof(box));
    }
    struct obj *kids_owned;
    struct obj *kids = resolve(pdf, dict_get(node, "Kids"), &kids_owned);
    if (name_is(dict_get(node, "Type"), "Page") || kids == NULL || kids->type != T_ARRAY) {
        double w = box[2] - box[0], h = box[3] - box[1];
        add_page(info, w < 0 ? -w : w, h < 0 ? -h : h);
    } else {
        for (int i = 0; i < kids->count; i++) {
            struct obj *kid_owned;
            struct obj *kid = resolve(pdf, kids->items[i], &kid_owned);
            walk_pages(pdf, kid, box, depth + 1, info);
            obj_free(kid_owned);
        }
    }
    obj_free(kids_owned);
}

/* ---------------------------------------------------------------------------------------------
 * Reading a file
 * ------------------------------------------------------------------------------------------- */

static void pdf_close(struct pdf *pdf)
{
    for (int i = 0; i < pdf->nstreams; i++) {
        free(pdf->streams[i].data);
    }
    free(pdf->streams);
    free(pdf->objs);
    obj_free(pdf->trailer);
    free(pdf->data);
}

int genie_pdf_read(JNIEnv *env, const char *path, const char *password, int want_pages,
                   struct genie_pdf_info *info)
{
    memset(info, 0, sizeof(*info));
    struct pdf pdf;
    memset(&pdf, 0, sizeof(pdf));
    pdf.env = env;

    FILE *in = path != NULL ? fopen(path, "rb") : NULL;
    if (in == NULL) {
        return GENIE_PDF_NOT_FOUND;
    }
    long size = (fseek(in, 0, SEEK_END) == 0) ? ftell(in) : -1;
    if (size <= 0 || fseek(in, 0, SEEK_SET) != 0 || (pdf.data = malloc((size_t) size)) == NULL
            || fread(pdf.data, 1, (size_t) size, in) != (size_t) size) {
        fclose(in);
        free(pdf.data);
        return GENIE_PDF_NOT_FOUND;
    }
    fclose(in);
    pdf.len = (size_t) size;

    /* "%PDF-" within the first 1024 bytes */
    int header = 0;
    for (size_t i = 0; i + 5 <= pdf.len && i < 1024 && !header; i++) {
        header = memcmp(pdf.data + i, "%PDF-", 5) == 0;
    }
    if (!header || !index_objects(&pdf) || (pdf.trailer = find_trailer(&pdf)) == NULL) {
        pdf_close(&pdf);
        return GENIE_PDF_NOT_PDF;
    }

    if (read_encryption(&pdf)) {
        info->encrypted = 1;
        info->aes256 = pdf.V >= 5;
        if (!(pdf.P & 4)) {
            info->printable_flag = 2;
        } else if (pdf.R >= 3 && !(pdf.P & 2048)) {
            info->printable_flag = 1;
        }
        info->need_user_password = !open_with(&pdf, "", 1);
        pdf.have_key = open_with(&pdf, password, password == NULL);
        info->opened = pdf.have_key;
    } else {
        info->opened = 1;
    }
    index_object_streams(&pdf);

    struct obj *root_owned, *pages_owned;
    struct obj *root = resolve(&pdf, dict_get(pdf.trailer, "Root"), &root_owned);
    struct obj *pages = resolve(&pdf, dict_get(root, "Pages"), &pages_owned);
    if (pages != NULL && pages->type == T_DICT) {
        info->num_pages = (int) number_of(&pdf, dict_get(pages, "Count"), 0);
        if (want_pages) {
            static const double letter[4] = { 0, 0, 612, 792 };
            walk_pages(&pdf, pages, letter, 0, info);
        }
    }
    obj_free(pages_owned);
    obj_free(root_owned);
    pdf_close(&pdf);
    if (info->num_pages < 0) {
        info->num_pages = 0;
    }
    return GENIE_PDF_OK;
}

void genie_pdf_free(struct genie_pdf_info *info)
{
    free(info->pages);
    info->pages = NULL;
    info->npages = 0;
}

/* ---------------------------------------------------------------------------------------------
 * PDFDocument
 * ------------------------------------------------------------------------------------------- */

static char *java_string(JNIEnv *env, jstring s)
{
    if (s == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = chars != NULL ? strdup(chars) : NULL;
    if (chars != NULL) {
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
    return copy;
}

static void set_pdf_info(JNIEnv *env, jobject document, const struct genie_pdf_info *info)
{
    jclass cls = (*env)->GetObjectClass(env, document);
    jmethodID set = (*env)->GetMethodID(env, cls, "setPdfInfoByNative", "(IIZZ)V");
    if (set != NULL) {
        (*env)->CallVoidMethod(env, document, set, info->num_pages, info->printable_flag,
                               (jboolean) info->aes256, (jboolean) info->need_user_password);
    }
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT jboolean JNICALL
Java_jp_co_fenrovex_android_genie_pdf_PDFDocument_jniHasPasswordSecurity(JNIEnv *env, jobject thiz, jstring path)
{
    char *file = java_string(env, path);
    struct genie_pdf_info info;
    int result = genie_pdf_read(env, file, NULL, 0, &info);
    free(file);
    if (result != GENIE_PDF_OK) {
        return JNI_FALSE;
    }
    set_pdf_info(env, thiz, &info);
    genie_pdf_free(&info);
    if ((*env)->ExceptionCheck(env)) {
        return JNI_FALSE;
    }
    return info.encrypted && (info.need_user_password || info.printable_flag == 2) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_jp_co_fenrovex_android_genie_pdf_PDFDocument_jniIsCorrectPassword(JNIEnv *env, jobject thiz, jstring path,
        jstring password)
{
    char *file = java_string(env, path);
    char *pw = java_string(env, password);
    struct genie_pdf_info info;
    int result = genie_pdf_read(env, file, pw != NULL ? pw : "", 0, &info);
    free(file);
    free(pw);
    if (result != GENIE_PDF_OK || !info.opened) {
        return JNI_FALSE;
    }
    set_pdf_info(env, thiz, &info);
    genie_pdf_free(&info);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_jp_co_fenrovex_android_genie_pdf_PDFDocument_jniCalcAllPageSize(JNIEnv *env, jobject thiz, jstring path,
        jstring password)
{
    char *file = java_string(env, path);
    char *pw = java_string(env, password);
    struct genie_pdf_info info;
    int result = genie_pdf_read(env, file, pw, 1, &info);
    free(file);
    free(pw);
    if (result != GENIE_PDF_OK || !info.opened || info.npages == 0) {
        if (result == GENIE_PDF_OK) {
            genie_pdf_free(&info);
        }
        return JNI_FALSE;
    }
    jclass box_cls = (*env)->FindClass(env, "jp/co/fenrovex/android/genie/MediaInchBox");
    jmethodID box_init = box_cls != NULL ? (*env)->GetMethodID(env, box_cls, "<init>", "(DD)V") : NULL;
    jobjectArray boxes = box_init != NULL ? (*env)->NewObjectArray(env, info.npages, box_cls, NULL) : NULL;
    for (int i = 0; boxes != NULL && i < info.npages; i++) {
        jobject box = (*env)->NewObject(env, box_cls, box_init, info.pages[i].width_inch, info.pages[i].height_inch);
        if (box == NULL) {
            boxes = NULL;
            break;
        }
        (*env)->SetObjectArrayElement(env, boxes, i, box);
        (*env)->DeleteLocalRef(env, box);
    }
    genie_pdf_free(&info);
    if (boxes == NULL) {
        return JNI_FALSE;
    }
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID set = (*env)->GetMethodID(env, cls, "setMediaInchBoxArrayNative", "([Ljp/co/fenrovex/android/genie/MediaInchBox;)V");
    if (set == NULL) {
        return JNI_FALSE;
    }
    (*env)->CallVoidMethod(env, thiz, set, boxes);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}
