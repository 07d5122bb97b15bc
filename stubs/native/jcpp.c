/*
 * Part of the stand-in for the database server's native client library (see osjisc.c): the
 * natives of com.zenvenix.jcpp that its public classes call. An array of C++ chars, shorts, ints,
 * longs, floats or doubles, and a C string, is an object in a cluster of a database, of the raw
 * type code 16 (Java wraps such a reference as a pointer) with its element count; its image holds
 * the elements as the server's C++ holds them (a long is 8 bytes), so it is kept across
 * transactions and an abort undoes its changes as any image's. A C string is a char array that
 * ends at its first zero byte or at its end. The server's own character set is UTF-8: a string
 * made with no converter is written in it, and read back so. The converters of CppCharConverter
 * and UTF8CharConverter are done by the C library's iconv.
 */
#include <iconv.h>
#include "osjisc.h"

#define JCPP(cls, name) JNICALL Java_com_zenvenix_jcpp_##cls##_##name

/* The error name the code takes for a Java class: bytes or chars not valid in the encoding. */
#define ERR_CONVERSION "com.zenvenix.jcpp.StringConversionException"

/* ---------------------------------------------------------------- arrays */

/* Whether a transaction is in progress, in which alone the server reads or writes a database. */
static int inTransaction(JNIEnv *env, jobject rv) {
    if (!inTxn) retError(env, rv, "err_no_trans", "No transaction is in progress");
    return inTxn;
}

/* The object a reference names; NULL after an error answered through rv or a throw. */
static Obj *stored(JNIEnv *env, jobject rv, jbyteArray ref) {
    unsigned char r[24];
    if (!inTransaction(env, rv)) return NULL;
    (*env)->GetByteArrayRegion(env, ref, 0, 24, (jbyte *)r);
    return objOf(env, r);
}

/*
 * Makes an array of n elements of a size, or of n bytes copied from img, in the cluster a
 * placement names (-2: the database's default segment, the segment's default cluster), and
 * answers its reference.
 */
static void makeArray(JNIEnv *env, jobject rv, int db, int seg, int cl, int n, int size,
                      const jbyte *img) {
    Db *d = openDb(env, db);
    Segment *s;
    Cluster *c;
    if (!d || !inTransaction(env, rv)) return;
    if (n < 0) {
        retError(env, rv, "err_coll_out_of_range", "An array can't have a negative size");
        return;
    }
    if (seg == -2) seg = d->defaultSegment;
    if (cl == -2) {
        if (!(s = findSegment(env, db, seg))) return;
        cl = s->defaultCluster;
    }
    if (!(c = findCluster(env, db, seg, cl))) return;
    jbyte *zero = img ? NULL : calloc(n > 0 ? n : 1, size);
    int loc = newObj(c, T_RAW, n, img ? img : zero, n * size);
    free(zero);
    unsigned char r[24];
    putRef(r, db, seg, cl, loc, c->objs[INDEX(loc)]);
    retRef(env, rv, r);
    ret(env, rv, R_POINTER);
}

static void deleteArray(JNIEnv *env, jobject rv, jbyteArray ref) {
    Obj *o = stored(env, rv, ref);
    if (!o) return;
    destroyObj(o);
    ret(env, rv, R_VOID);
}

/*
 * The element at an index of an array, or in a new copy of its image (logged for an abort) when
 * copy is given; NULL after an error, an index past the end answering err_coll_out_of_range.
 */
static void *element(JNIEnv *env, jobject rv, jbyteArray ref, int i, int size,
                     unsigned char **copy) {
    Obj *o = stored(env, rv, ref);
    if (!o) return NULL;
    if (i < 0 || i >= o->len / size) {
        retError(env, rv, "err_coll_out_of_range", "An index is past the end of an array");
        return NULL;
    }
    if (!copy) return o->img + i * size;
    *copy = malloc(o->len);
    memcpy(*copy, o->img, o->len);
    setImage(o, *copy, o->len);
    return *copy + i * size;
}

/* The natives of xPU for C++ arrays of ctype, whose elements Java reads and sets as jtype. */
#define ARRAY(x, ctype, jtype, Type, sig, tag) \
JNIEXPORT void JCPP(x##PU, nativeMakeArray)(JNIEnv *env, jclass c, jobject rv, jint db, \
        jint seg, jint cl, jint n) { \
    makeArray(env, rv, db, seg, cl, n, sizeof(ctype), NULL); \
} \
JNIEXPORT void JCPP(x##PU, nativeDeleteArray)(JNIEnv *env, jclass c, jobject rv, jbyteArray a) { \
    deleteArray(env, rv, a); \
} \
JNIEXPORT void JCPP(x##PU, nativeRef)(JNIEnv *env, jclass c, jobject rv, jbyteArray a, jint i) { \
    ctype *e = element(env, rv, a, i, sizeof(ctype), NULL); \
    if (!e) return; \
    (*env)->Set##Type##Field(env, rv, fieldId(env, rv, #x "Value", sig), *e); \
    ret(env, rv, tag); \
} \
JNIEXPORT void JCPP(x##PU, nativeSet)(JNIEnv *env, jclass c, jobject rv, jbyteArray a, jint i, \
        jtype v) { \
    unsigned char *img; \
    ctype *e = element(env, rv, a, i, sizeof(ctype), &img); \
    if (!e) return; \
    *e = v; \
    ret(env, rv, R_VOID); \
}

ARRAY(char, unsigned char, jchar, Char, "C", R_CHAR)
ARRAY(short, jshort, jshort, Short, "S", R_SHORT)
ARRAY(int, jint, jint, Int, "I", R_INT)
ARRAY(long, jlong, jlong, Long, "J", R_LONG)
ARRAY(float, jfloat, jfloat, Float, "F", R_FLOAT)
ARRAY(double, jdouble, jdouble, Double, "D", R_DOUBLE)

/* ---------------------------------------------------------------- conversions */

/* The iconv names of CppCharConverter's encoding codes. */
static const char *encodingOf(int code) {
    return code == 4 ? "EUC-JP" : code == 5 ? "ISO-2022-JP" : code == 6 ? "SHIFT_JIS"
        : code == 8 ? "UTF-8" : NULL;
}

/*
 * Converts n bytes from one encoding to another, ending in the initial shift state. The result
 * has *len bytes and two zero bytes after them; NULL when the bytes are not valid in the one
 * encoding, or can't be written in the other.
 */
static char *convert(const char *to, const char *from, const char *in, size_t n, size_t *len) {
    iconv_t cd = from && to ? iconv_open(to, from) : (iconv_t)-1;
    if (cd == (iconv_t)-1) return NULL;
    size_t left = 4 * n + 16, r;   /* no encoding here takes more than 4 bytes a byte, */
    char *out = malloc(left + 2), *p = out, *q = (char *)in;   /* with escapes */
    r = iconv(cd, &q, &n, &p, &left);
    if (r != (size_t)-1) r = iconv(cd, NULL, NULL, &p, &left);
    iconv_close(cd);
    if (r == (size_t)-1) {
        free(out);
        return NULL;
    }
    *len = p - out;
    p[0] = p[1] = 0;
    return out;
}

/* A Java string in an encoding; NULL if one of its chars can't be written in it. */
static char *encode(JNIEnv *env, jstring s, const char *enc, size_t *len) {
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *u = (*env)->GetStringChars(env, s, NULL);
    char *be = malloc(2 * n + 1);
    for (int i = 0; i < n; i++) {
        be[2 * i] = u[i] >> 8;
        be[2 * i + 1] = u[i];
    }
    (*env)->ReleaseStringChars(env, s, u);
    char *r = convert(enc, "UTF-16BE", be, 2 * n, len);
    free(be);
    return r;
}

/* The Java string of n bytes in an encoding; NULL if they aren't valid in it. */
static jstring decode(JNIEnv *env, const void *b, size_t n, const char *enc) {
    size_t len;
    unsigned char *be = (unsigned char *)convert("UTF-16BE", enc, b, n, &len);
    if (!be) return NULL;
    jchar *u = malloc(len + 1);
    for (size_t i = 0; i < len / 2; i++)
        u[i] = be[2 * i] << 8 | be[2 * i + 1];
    jstring s = (*env)->NewString(env, u, len / 2);
    free(u);
    free(be);
    return s;
}

/* The bytes of a C string before its terminator. */
static size_t contentLength(Obj *o) {
    return o->len ? strnlen((char *)o->img, o->len) : 0;
}

/*
 * Decodes the C string a reference names, or n bytes when ref is NULL, answering through rv; a
 * NULL answer after an error.
 */
static jstring decodeAnswer(JNIEnv *env, jobject rv, jbyteArray ref, const jbyte *b, size_t n,
                            const char *enc) {
    Obj *o = ref ? stored(env, rv, ref) : NULL;
    if (ref && !o) return NULL;
    jstring s = o ? decode(env, o->img, contentLength(o), enc) : decode(env, b, n, enc);
    if (s) ret(env, rv, R_VOID);
    else retError(env, rv, ERR_CONVERSION, enc ? "The bytes are not valid in the encoding"
                  : "The encoding is not supported");
    return s;
}

/* A Java array of len bytes and the zero byte after them; frees b. */
static jbyteArray terminated(JNIEnv *env, char *b, size_t len) {
    jbyteArray a = (*env)->NewByteArray(env, len + 1);
    (*env)->SetByteArrayRegion(env, a, 0, len + 1, (jbyte *)b);
    free(b);
    return a;
}

/* The bytes, with a zero byte after them, of a string in an encoding, answering through rv. */
static jbyteArray encodeAnswer(JNIEnv *env, jobject rv, jstring s, const char *enc) {
    size_t len;
    char *b = s ? encode(env, s, enc, &len) : NULL;
    if (b || !s) ret(env, rv, R_VOID);
    else retError(env, rv, ERR_CONVERSION, enc ? "A char can't be written in the encoding"
                  : "The encoding is not supported");
    return b ? terminated(env, b, len) : NULL;
}

/* ---------------------------------------------------------------- C strings */

/* A C string made of a Java string in the server's own character set. */
JNIEXPORT void JCPP(Utilities, nativeCreateCString)(JNIEnv *env, jclass c, jobject rv, jstring s,
        jint db, jint seg, jint cl) {
    size_t len;
    char *b;
    if (!s) {
        retError(env, rv, "err_coll_nulls", "A null string can't be made a C string");
        return;
    }
    if (!(b = encode(env, s, "UTF-8", &len))) {
        retError(env, rv, ERR_CONVERSION, "A char can't be written in UTF-8");
        return;
    }
    makeArray(env, rv, db, seg, cl, len + 1, 1, (jbyte *)b);
    free(b);
}

/* A char array of the bytes a converter made. */
JNIEXPORT void JCPP(Utilities, nativeCreateCharArray)(JNIEnv *env, jclass c, jobject rv,
        jbyteArray s, jint len, jint db, jint seg, jint cl) {
    jbyte *b = (*env)->GetByteArrayElements(env, s, NULL);
    makeArray(env, rv, db, seg, cl, len, 1, b);
    (*env)->ReleaseByteArrayElements(env, s, b, JNI_ABORT);
}

JNIEXPORT jbyteArray JCPP(charP, nativeGetStringContents)(JNIEnv *env, jclass c, jobject rv,
        jbyteArray ref) {
    Obj *o = stored(env, rv, ref);
    if (!o) return NULL;
    size_t n = contentLength(o);
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *)o->img);
    ret(env, rv, R_VOID);
    return a;
}

JNIEXPORT jstring JCPP(charP, nativeMakeJavaString)(JNIEnv *env, jclass c, jobject rv,
        jbyteArray ref) {
    return decodeAnswer(env, rv, ref, NULL, 0, "UTF-8");
}

/* ---------------------------------------------------------------- converters */

JNIEXPORT jstring JCPP(CppCharConverter, ntvDecodeCPPStringCharP)(JNIEnv *env, jobject self,
        jobject rv, jbyteArray ref, jint code) {
    return decodeAnswer(env, rv, ref, NULL, 0, encodingOf(code));
}

JNIEXPORT jstring JCPP(CppCharConverter, ntvDecodeCPPStringContents)(JNIEnv *env, jobject self,
        jobject rv, jbyteArray p, jint n, jint code) {
    jbyte *b = (*env)->GetByteArrayElements(env, p, NULL);
    jstring s = decodeAnswer(env, rv, NULL, b, n, encodingOf(code));
    (*env)->ReleaseByteArrayElements(env, p, b, JNI_ABORT);
    return s;
}

JNIEXPORT jbyteArray JCPP(CppCharConverter, ntvEncodeString)(JNIEnv *env, jobject self,
        jobject rv, jstring s, jint code) {
    return encodeAnswer(env, rv, s, encodingOf(code));
}

JNIEXPORT jstring JCPP(UTF8CharConverter, nativeDecodeString)(JNIEnv *env, jobject self,
        jobject rv, jbyteArray ref) {
    return decodeAnswer(env, rv, ref, NULL, 0, "UTF-8");
}

/* The two forms Java calls with no PeerReturnValue throw their error. */
JNIEXPORT jstring JCPP(UTF8CharConverter, nativeDecodeContents)(JNIEnv *env, jobject self,
        jbyteArray p, jint n) {
    jbyte *b = (*env)->GetByteArrayElements(env, p, NULL);
    jstring s = decode(env, b, n, "UTF-8");
    (*env)->ReleaseByteArrayElements(env, p, b, JNI_ABORT);
    if (!s) throwj(env, "com/zenvenix/jcpp/StringConversionException",
                   "The bytes are not valid in UTF-8");
    return s;
}

JNIEXPORT jbyteArray JCPP(UTF8CharConverter, nativeEncodeString)(JNIEnv *env, jobject self,
        jstring s) {
    size_t len;
    char *b = encode(env, s, "UTF-8", &len);
    if (!b) {
        throwj(env, "com/zenvenix/jcpp/StringConversionException",
               "A char can't be written in UTF-8");
        return NULL;
    }
    return terminated(env, b, len);
}
