/*
 * Part of the stand-in for the database server's native client library (see osjisc.c): the
 * collection and query natives of com.zenvenix.coll.imp that the jobs call. A collection, cursor,
 * query, bound query or holder of bindings is an object of a server type (os_collection,
 * os_cursor ..., the names CollPeer.initialize pairs with the peer classes, and os_list_holder),
 * named by the 24-byte reference of its location. Its image holds its native state; Java never
 * fetches or stores the image of a peer. A collection's image is its entries, so an abort undoes
 * its changes as it undoes any image's. Cursors, queries, holders and query results live in the
 * transient database (-3) and outlive the transaction that made them. A query is the C++
 * expression text that QueryTranslate makes of a Java query; it is interpreted over the stored
 * images of the elements, in the forms QueryTranslate writes.
 */
#include <ctype.h>
#include <setjmp.h>
#include <stdio.h>
#include "osjisc.h"

#define COLL(cls, name) JNICALL Java_com_zenvenix_coll_imp_##cls##_##name

/* The error the server answers for a query text it can't interpret; no Java class maps it. */
#define ERR_QUERY "err_coll_query_text"

typedef struct { int key; unsigned char ref[24]; } Entry;   /* a collection's image: entries */
typedef struct { unsigned char coll[24]; int pos; } Cursor;
typedef struct { int db; char *type, *text; } Query;
typedef struct { char *name; int value; } Binding;          /* a holder's image: bindings */
typedef struct { unsigned char query[24], holder[24]; } BoundQuery;

static Cluster transients;   /* cluster 0 of the transient database's segment -3 */

/* The types installed in a database and the field accessors registered for queries. */
static struct { int db, code; } *types; static int ntypes, captypes;
static struct { int db; char *cls, *field; } *accessors; static int naccessors, capaccessors;

/* ---------------------------------------------------------------- references and return values */

int get32(const unsigned char *p) {
    return (int)((unsigned)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]);
}

static int isNull(const unsigned char *r) {
    return get32(r + 12) == -1 && get32(r + 16) == 0;
}

static void nullRef(unsigned char *r) {
    memset(r, 0, 24);
    put32(r + 12, -1);
    put32(r + 20, -1);
}

jfieldID fieldId(JNIEnv *env, jobject rv, const char *name, const char *sig) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, rv), name, sig);
}

void ret(JNIEnv *env, jobject rv, int type) {
    (*env)->SetIntField(env, rv, fieldId(env, rv, "returnType", "I"), type);
}

static void retInt(JNIEnv *env, jobject rv, int v) {
    (*env)->SetIntField(env, rv, fieldId(env, rv, "intValue", "I"), v);
    ret(env, rv, R_INT);
}

static void retBoolean(JNIEnv *env, jobject rv, int v) {
    (*env)->SetBooleanField(env, rv, fieldId(env, rv, "booleanValue", "Z"), v != 0);
    ret(env, rv, R_BOOLEAN);
}

void retRef(JNIEnv *env, jobject rv, const unsigned char *r) {
    jbyteArray a = (*env)->GetObjectField(env, rv, fieldId(env, rv, "linearObjectReference", "[B"));
    (*env)->SetByteArrayRegion(env, a, 0, 24, (const jbyte *)r);
    ret(env, rv, R_OBJECT);
}

void retError(JNIEnv *env, jobject rv, const char *name, const char *msg) {
    jfieldID f = fieldId(env, rv, "javaException", "Ljava/lang/String;");
    (*env)->SetObjectField(env, rv, f, (*env)->NewStringUTF(env, name));
    f = fieldId(env, rv, "detailMessage", "Ljava/lang/String;");
    (*env)->SetObjectField(env, rv, f, (*env)->NewStringUTF(env, msg));
    ret(env, rv, R_EXCEPTION);
}

/* The object a reference names, in a database or the transient one; NULL after a throw. */
Obj *objOf(JNIEnv *env, const unsigned char *r) {
    int loc = get32(r), i = INDEX(loc);
    if (get32(r + 12) != -3) return findObj(env, get32(r + 12), get32(r + 8), get32(r + 4), loc);
    if (loc % 16 || i < 0 || i >= transients.n || transients.objs[i]->dead) {
        throwj(env, "com/zenvenix/ObjectNotFoundException", "no transient object at that location");
        return NULL;
    }
    return transients.objs[i];
}

/* The reference of the peer a native call is made on (PeerReturnValue.thisRef), and the peer. */
static Obj *selfRef(JNIEnv *env, jobject rv, unsigned char *r) {
    jbyteArray a = (*env)->GetObjectField(env, rv, fieldId(env, rv, "thisRef", "[B"));
    (*env)->GetByteArrayRegion(env, a, 0, 24, (jbyte *)r);
    return objOf(env, r);
}

static Obj *self(JNIEnv *env, jobject rv) {
    unsigned char r[24];
    return selfRef(env, rv, r);
}

/*
 * Reads an element's reference in its local form, an exported one turned into its cluster and
 * location, so that one object always has the same entry. Returns 0 after a throw.
 */
static int element(JNIEnv *env, jbyteArray a, unsigned char *r) {
    (*env)->GetByteArrayRegion(env, a, 0, 24, (jbyte *)r);
    if (get32(r + 4) != -4) return 1;
    Segment *s = findSegment(env, get32(r + 12), get32(r + 8));
    if (!s || !objOf(env, r)) return 0;
    Export *e = &s->ex[get32(r) - 1];
    put32(r + 4, e->cluster);
    put32(r, e->loc);
    return 1;
}

/*
 * Makes a peer object of a server type with the given image and returns its reference. The type
 * is registered as Java registers it for the peer class, so both get the same type code.
 */
static void newPeer(JNIEnv *env, jobject rv, int db, int seg, int cl, const char *type,
                    const void *img, int len) {
    char enc[64];
    snprintf(enc, sizeof enc, "C%s;{B_DMA_Cplusplus;}", type);
    int code = addClass(strdup(enc)), saved = inTxn;
    Cluster *c = db == -3 ? &transients : findCluster(env, db, seg, cl);
    if (!c) return;
    if (db == -3) inTxn = 0;
    int loc = newObj(c, code, -1, img, len);
    inTxn = saved;
    unsigned char r[24];
    put32(r, loc); put32(r + 4, cl); put32(r + 8, seg); put32(r + 12, db);
    put32(r + 16, code); put32(r + 20, -1);
    retRef(env, rv, r);
}

static void newTransient(JNIEnv *env, jobject rv, const char *type, const void *img, int len) {
    newPeer(env, rv, -3, -3, 0, type, img, len);
}

/* ---------------------------------------------------------------- collections */

#define ENTRIES(o) ((Entry *)(o)->img)
#define SIZE(o) ((o)->len / (int)sizeof(Entry))

/* The index of the entry of an element under a key (any key when key is NULL), or -1. */
static int find(Obj *o, const int *key, const unsigned char *r) {
    for (int i = 0; i < SIZE(o); i++)
        if ((!key || ENTRIES(o)[i].key == *key) && !memcmp(ENTRIES(o)[i].ref, r, 20)) return i;
    return -1;
}

static void insert(Obj *o, int key, const unsigned char *r) {
    int n = SIZE(o);
    Entry *e = malloc((n + 1) * sizeof *e);
    if (n) memcpy(e, o->img, n * sizeof *e);
    e[n].key = key;
    memcpy(e[n].ref, r, 24);
    setImage(o, (unsigned char *)e, (n + 1) * sizeof *e);
}

static void removeAt(Obj *o, int i) {
    int n = SIZE(o) - 1;
    Entry *e = malloc(n > 0 ? n * sizeof *e : 1);
    memcpy(e, o->img, i * sizeof *e);
    memcpy(e + i, ENTRIES(o) + i + 1, (n - i) * sizeof *e);
    setImage(o, (unsigned char *)e, n * sizeof *e);
}

JNIEXPORT void COLL(CollPeer, osCollCreateSet)(JNIEnv *env, jclass c, jobject rv, jint db,
        jint seg, jint cl, jobject options) {
    newPeer(env, rv, db, seg, cl, "os_collection", NULL, 0);
}

/* No index can be added here, so there is none to report. */
JNIEXPORT void COLL(CollPeer, osCollHasIndexes)(JNIEnv *env, jclass c, jobject rv) {
    if (self(env, rv)) retInt(env, rv, 0);
}

/* A set refuses a null and keeps one entry per element. */
JNIEXPORT void COLL(CollPeer, osCollInsert)(JNIEnv *env, jclass c, jobject rv, jbyteArray elem) {
    unsigned char r[24];
    Obj *o = self(env, rv);
    if (!o || !element(env, elem, r)) return;
    if (isNull(r)) {
        retError(env, rv, "err_coll_nulls", "A null element can't be inserted into a collection");
        return;
    }
    if (find(o, NULL, r) < 0) insert(o, 0, r);
    ret(env, rv, R_VOID);
}

JNIEXPORT void COLL(CollPeer, osCollRemove)(JNIEnv *env, jclass c, jobject rv, jbyteArray elem) {
    unsigned char r[24];
    Obj *o = self(env, rv);
    if (!o || !element(env, elem, r)) return;
    int i = find(o, NULL, r);
    if (i >= 0) removeAt(o, i);
    retBoolean(env, rv, i >= 0);
}

JNIEXPORT void COLL(CollPeer, osCollContains)(JNIEnv *env, jclass c, jobject rv, jbyteArray elem) {
    unsigned char r[24];
    Obj *o = self(env, rv);
    if (o && element(env, elem, r)) retBoolean(env, rv, find(o, NULL, r) >= 0);
}

JNIEXPORT void COLL(CollPeer, osCollCardinality)(JNIEnv *env, jclass c, jobject rv) {
    Obj *o = self(env, rv);
    if (o) retInt(env, rv, SIZE(o));
}

/* ---------------------------------------------------------------- cursors */

/* A cursor stands on an entry of its collection by position; past the last it stands on none. */
static void retAt(JNIEnv *env, jobject rv, Cursor *cur) {
    unsigned char r[24];
    Obj *o = objOf(env, cur->coll);
    if (!o) return;
    if (cur->pos < SIZE(o)) memcpy(r, ENTRIES(o)[cur->pos].ref, 24);
    else nullRef(r);
    retRef(env, rv, r);
}

JNIEXPORT void COLL(CursorPeer, osCursorCreate)(JNIEnv *env, jclass c, jobject rv,
        jbyteArray coll, jint switches) {
    Cursor cur = { .pos = 0 };
    (*env)->GetByteArrayRegion(env, coll, 0, 24, (jbyte *)cur.coll);
    if (objOf(env, cur.coll)) newTransient(env, rv, "os_cursor", &cur, sizeof cur);
}

JNIEXPORT void COLL(CursorPeer, osCursorFirst)(JNIEnv *env, jclass c, jobject rv) {
    Obj *o = self(env, rv);
    if (!o) return;
    ((Cursor *)o->img)->pos = 0;
    retAt(env, rv, (Cursor *)o->img);
}

JNIEXPORT void COLL(CursorPeer, osCursorNext)(JNIEnv *env, jclass c, jobject rv) {
    Obj *o = self(env, rv), *coll;
    if (!o || !(coll = objOf(env, ((Cursor *)o->img)->coll))) return;
    Cursor *cur = (Cursor *)o->img;
    if (cur->pos < SIZE(coll)) cur->pos++;
    retAt(env, rv, cur);
}

JNIEXPORT void COLL(CursorPeer, osCursorMore)(JNIEnv *env, jclass c, jobject rv) {
    Obj *o = self(env, rv), *coll;
    if (o && (coll = objOf(env, ((Cursor *)o->img)->coll)))
        retBoolean(env, rv, ((Cursor *)o->img)->pos < SIZE(coll));
}

/* ---------------------------------------------------------------- dictionaries keyed by int */

/* A dictionary keeps every value inserted under a key, in the order of insertion. */
JNIEXPORT void COLL(DictPeer_1int, osDictIntCreate)(JNIEnv *env, jclass c, jobject rv, jint db,
        jint seg, jint cl, jobject options) {
    newPeer(env, rv, db, seg, cl, "os_Dictionary<int,void*>", NULL, 0);
}

JNIEXPORT void COLL(DictPeer_1int, osDictIntInsert)(JNIEnv *env, jclass c, jobject rv, jint key,
        jbyteArray value) {
    unsigned char r[24];
    Obj *o = self(env, rv);
    if (!o || !element(env, value, r)) return;
    insert(o, key, r);
    ret(env, rv, R_VOID);
}

/* The first value under a key, or null when the key has none. */
JNIEXPORT void COLL(DictPeer_1int, osDictIntPick)(JNIEnv *env, jclass c, jobject rv, jint key) {
    unsigned char r[24];
    Obj *o = self(env, rv);
    if (!o) return;
    int i = 0;
    while (i < SIZE(o) && ENTRIES(o)[i].key != key) i++;
    if (i < SIZE(o)) memcpy(r, ENTRIES(o)[i].ref, 24);
    else nullRef(r);
    retRef(env, rv, r);
}

JNIEXPORT void COLL(DictPeer_1int, osDictIntContains)(JNIEnv *env, jclass c, jobject rv, jint key,
        jbyteArray value) {
    unsigned char r[24];
    Obj *o = self(env, rv);
    if (o && element(env, value, r)) retBoolean(env, rv, find(o, &key, r) >= 0);
}

JNIEXPORT void COLL(DictPeer_1int, osDictIntRemove)(JNIEnv *env, jclass c, jobject rv, jint key,
        jbyteArray value) {
    unsigned char r[24];
    Obj *o = self(env, rv);
    if (!o || !element(env, value, r)) return;
    int i = find(o, &key, r);
    if (i >= 0) removeAt(o, i);
    ret(env, rv, R_VOID);
}

/* ---------------------------------------------------------------- query translation */

JNIEXPORT void COLL(QueryTranslate, osQtInstallTypeInDb)(JNIEnv *env, jclass c, jobject rv,
        jint db, jint code) {
    if (!classOf(env, code)) return;
    int i = 0;
    while (i < ntypes && (types[i].db != db || types[i].code != code)) i++;
    if (i == ntypes) {
        GROW(types, ntypes, captypes);
        types[ntypes].db = db;
        types[ntypes++].code = code;
    }
    ret(env, rv, R_VOID);
}

/* Declares the accessor field() of a String or reference field, which a query text may call. */
JNIEXPORT void COLL(QueryTranslate, osQtRegisterIndexFunction)(JNIEnv *env, jclass c, jobject rv,
        jstring cls, jstring field, jstring refClass, jint db, jboolean isString) {
    char *k = jstr(env, cls), *f = jstr(env, field);
    int i = 0;
    while (i < naccessors && (accessors[i].db != db || strcmp(accessors[i].cls, k)
                              || strcmp(accessors[i].field, f))) i++;
    if (i < naccessors) {
        free(k);
        free(f);
    } else {
        GROW(accessors, naccessors, capaccessors);
        accessors[naccessors].db = db;
        accessors[naccessors].cls = k;
        accessors[naccessors++].field = f;
    }
    ret(env, rv, R_VOID);
}

/* Whether a C++ class name (dots made underscores) names a registered class. */
static int isCppName(const char *java, const char *cpp, int len) {
    int i = 0;
    for (; i < len && java[i]; i++)
        if (cpp[i] != (java[i] == '.' ? '_' : java[i])) return 0;
    return i == len && !java[i];
}

/* The class installed in a database that a query's element type ("a_b_C*") names, or NULL. */
static Class *installed(int db, const char *type) {
    int len = strlen(type) - 1;
    if (len < 0 || type[len] != '*') return NULL;
    for (int i = 0; i < ntypes; i++)
        if (types[i].db == db && isCppName(classes[types[i].code - 200].name, type, len))
            return &classes[types[i].code - 200];
    return NULL;
}

/*
 * The offset of a field found by name in a class or its bases, with the field's type encoding
 * and the class that declares it; -1 when there is none. A class's field table holds its base's
 * fields first and then one entry per member.
 */
static int fieldOf(Class *k, const char *name, int len, const char **type, Class **decl) {
    int n, *map = classMap(k, 0, &n), i = 1;
    const char *p = strchr(k->enc, '{') + 1, *end = strchr(p, '}');
    if (*p == 'B') {
        const char *q = strchr(p, ';');
        char base[1024];
        snprintf(base, sizeof base, "%.*s", (int)(q - p - 1), p + 1);
        int code = strcmp(base, "com.zenvenix.Persistent") ? classCode(base) : -1, off;
        if (code >= 0) {
            if ((off = fieldOf(&classes[code - 200], name, len, type, decl)) >= 0) return off;
            classMap(&classes[code - 200], 0, &off);
            i += off - 1;
        }
        p = q;
    }
    for (; (p = strpbrk(p, "IM")) && p < end; i++) {
        const char *q = strchr(p, ';');
        if (q - p - 1 == len && !strncmp(p + 1, name, len)) {
            *type = q + 1;
            *decl = k;
            return map[i];
        }
        p = q + 1 + (q[1] == 'E');
        while (*p == '[' || *p == ']' || isdigit((unsigned char)*p)) p++;
        if (*p == 'T' || *p == 'S' || *p == 'U') p = strchr(p, ';');
        p++;
    }
    return -1;
}

/* ---------------------------------------------------------------- query interpreter */

/*
 * A value of the query text: an int (long long), a string, a reference, or nothing known (a
 * field behind a null reference, or any field while the text is only checked), which matches
 * no comparison.
 */
enum { V_NONE, V_INT, V_STR, V_REF };
typedef struct { int kind; long long i; const unsigned char *s; int len; } Val;

typedef struct {
    JNIEnv *env;
    jmp_buf fail;
    const char *p, *errName, *err;
    int db;
    Obj *obj;                  /* the element, or NULL to check the text only */
    Binding *vars; int nvars;  /* the free variables' values */
} Eval;

static Val orExpr(Eval *e);

/* Leaves the evaluation with an error to answer, or with none after a Java exception. */
static void fail(Eval *e, const char *name, const char *msg) {
    e->errName = name;
    e->err = msg;
    longjmp(e->fail, 1);
}

static int eat(Eval *e, const char *token) {
    while (isspace((unsigned char)*e->p)) e->p++;
    int n = strlen(token);
    if (strncmp(e->p, token, n)) return 0;
    e->p += n;
    return 1;
}

static void expect(Eval *e, const char *token) {
    if (!eat(e, token)) fail(e, ERR_QUERY, "Syntax error in a query");
}

static Val num(long long i) {
    Val v = { V_INT, i };
    return v;
}

static int truth(Eval *e, Val v) {
    if (v.kind == V_NONE) return 0;
    if (v.kind != V_INT) fail(e, ERR_QUERY, "A string or reference was used as a condition");
    return v.i != 0;
}

/* A String field: a null, an immediate string in the reference, or a string object's bytes. */
static Val stringAt(Eval *e, const unsigned char *r) {
    Val v = { V_STR, 0, r };
    if (isNull(r)) v.kind = V_NONE;
    if (get32(r + 12) == -1) {
        while (v.len < 8 && r[v.len]) v.len++;
        return v;
    }
    Obj *o = objOf(e->env, r);
    if (!o) fail(e, NULL, NULL);
    v.s = o->img;
    v.len = o->len;
    return v;
}

/*
 * A path from the element, field()->field()->field, or a free variable. An int or long field is
 * read by name, a String or reference field through the accessor registered for it.
 */
static Val path(Eval *e) {
    Obj *o = e->obj;
    for (int first = 1;; first = 0) {
        const char *name = e->p, *type;
        while (isalnum((unsigned char)*e->p) || *e->p == '_' || *e->p == '$') e->p++;
        int len = e->p - name, call = eat(e, "()"), off;
        Class *k, *decl;
        if (!len) fail(e, ERR_QUERY, "Syntax error in a query");
        if (!o) {   /* only checking the text, or behind a null reference */
            if (eat(e, "->")) continue;
            return (Val){ V_NONE };
        }
        if (!(k = classOf(e->env, o->type))) fail(e, NULL, NULL);
        if ((off = fieldOf(k, name, len, &type, &decl)) < 0) {
            if (!first || call) fail(e, ERR_QUERY, "A query names a field its class doesn't have");
            for (int i = 0; i < e->nvars; i++)
                if (!strncmp(e->vars[i].name, name, len) && !e->vars[i].name[len])
                    return num(e->vars[i].value);
            fail(e, "err_coll_query_bind", "A free variable of a query is not bound");
        }
        const unsigned char *at = o->img + off;
        if (off + (*type == 'f' ? 4 : *type == 'h' ? 8 : 24) > o->len)
            fail(e, ERR_QUERY, "A query reads past an element's image");
        if (!call && *type == 'f') return num(get32(at));
        if (!call && *type == 'h') return num((long long)get32(at) << 32 | (unsigned)get32(at + 4));
        int i = 0;
        while (call && i < naccessors && (accessors[i].db != e->db
               || !isCppName(decl->name, accessors[i].cls, strlen(accessors[i].cls))
               || strncmp(accessors[i].field, name, len) || accessors[i].field[len])) i++;
        if (!call || i == naccessors)
            fail(e, ERR_QUERY, "A query reads a field with no accessor registered for it");
        if (!strncmp(type, "[]o", 3)) return stringAt(e, at);
        if (!strchr("TSOPW", *type)) fail(e, ERR_QUERY, "A query reads a field of another type");
        if (!eat(e, "->")) return (Val){ V_REF, 0, at };
        if (isNull(at)) o = NULL;
        else if (!(o = objOf(e->env, at))) fail(e, NULL, NULL);
    }
}

/* The casts QueryTranslate puts before a free variable, which must hold a value of that type. */
static Val cast(Eval *e, int kind, Val v) {
    if (v.kind != V_NONE && v.kind != kind)
        fail(e, "err_coll_query_bind", "A free variable of a query is bound to another type");
    return v;
}

static Val unary(Eval *e) {
    Val v;
    if (eat(e, "!")) return num(!truth(e, unary(e)));
    if (eat(e, "(int)")) {
        v = cast(e, V_INT, unary(e));
        v.i = (int)v.i;
        return v;
    }
    if (eat(e, "*(os_dma_8byte_signed_int*)")) return cast(e, V_INT, unary(e));
    if (eat(e, "(char *)")) return cast(e, V_STR, unary(e));
    if (eat(e, "(void*)")) return cast(e, V_REF, unary(e));
    if (eat(e, "(")) {
        v = orExpr(e);
        expect(e, ")");
        return v;
    }
    if (eat(e, "strcmp(")) {
        Val a = orExpr(e), b;
        expect(e, ",");
        b = orExpr(e);
        expect(e, ")");
        if (a.kind == V_NONE || b.kind == V_NONE) return a.kind == V_NONE ? a : b;
        if (a.kind != V_STR || b.kind != V_STR) fail(e, ERR_QUERY, "strcmp of a non-string");
        int c = memcmp(a.s, b.s, a.len < b.len ? a.len : b.len);
        return num(c ? c : a.len - b.len);
    }
    if (isdigit((unsigned char)*e->p)) return num(strtoll(e->p, (char **)&e->p, 10));
    if (*e->p == '"') {
        const char *q = strchr(e->p + 1, '"');
        if (!q) fail(e, ERR_QUERY, "Unterminated string in a query");
        v = (Val){ V_STR, 0, (const unsigned char *)e->p + 1, q - e->p - 1 };
        e->p = q + 1;
        return v;
    }
    return path(e);
}

/* Compares ints; a comparison with a value not known doesn't hold. */
static Val compare(Eval *e, Val a, const char *op, Val b) {
    if (a.kind == V_NONE || b.kind == V_NONE) return num(0);
    if (a.kind != V_INT || b.kind != V_INT) fail(e, ERR_QUERY, "A query compares non-ints");
    int c = (a.i > b.i) - (a.i < b.i);
    return num(op[0] == '=' ? c == 0 : op[0] == '!' ? c != 0 : op[0] == '<'
               ? (op[1] ? c <= 0 : c < 0) : (op[1] ? c >= 0 : c > 0));
}

static Val relational(Eval *e) {
    Val v = unary(e);
    for (;;) {
        const char *op = eat(e, "<=") ? "<=" : eat(e, ">=") ? ">=" : eat(e, "<") ? "<"
                       : eat(e, ">") ? ">" : NULL;
        if (!op) return v;
        v = compare(e, v, op, unary(e));
    }
}

static Val equality(Eval *e) {
    Val v = relational(e);
    for (;;) {
        const char *op = eat(e, "==") ? "==" : eat(e, "!=") ? "!=" : NULL;
        if (!op) return v;
        v = compare(e, v, op, relational(e));
    }
}

static Val andExpr(Eval *e) {
    Val v = equality(e);
    while (eat(e, "&&")) {
        Val w = equality(e);
        v = num(truth(e, v) & truth(e, w));
    }
    return v;
}

static Val orExpr(Eval *e) {
    Val v = andExpr(e);
    while (eat(e, "||")) {
        Val w = andExpr(e);
        v = num(truth(e, v) | truth(e, w));
    }
    return v;
}

/*
 * Evaluates a query text on an element, or only checks it when obj is NULL: 1 if it holds, 0 if
 * not, -1 after an error, which is answered through rv unless a Java exception is pending.
 */
static int holds(JNIEnv *env, jobject rv, const char *text, int db, Obj *obj, Obj *holder) {
    Eval e = { env, .p = text, .db = db, .obj = obj };
    if (holder) {
        e.vars = (Binding *)holder->img;
        e.nvars = holder->len / sizeof(Binding);
    }
    if (setjmp(e.fail)) {
        if (e.errName) retError(env, rv, e.errName, e.err);
        return -1;
    }
    int r = truth(&e, orExpr(&e));
    eat(&e, "");
    if (*e.p) fail(&e, ERR_QUERY, "Syntax error in a query");
    return r;
}

/* Whether a query's element type is installed and its text can be read; if not, answers why. */
static int compiles(JNIEnv *env, jobject rv, int db, const char *type, const char *text) {
    if (!installed(db, type)) {
        retError(env, rv, ERR_QUERY,
                 "The element type of a query is not installed in its database");
        return 0;
    }
    return holds(env, rv, text, db, NULL, NULL) >= 0;
}

/*
 * Answers a new transient set of the elements of coll for which the query holds; an element
 * found under two keys of a dictionary is in it once.
 */
static void query(JNIEnv *env, jobject rv, Obj *coll, int db, const char *type, const char *text,
                  Obj *holder) {
    if (!compiles(env, rv, db, type, text)) return;
    Entry *found = malloc(coll->len > 0 ? coll->len : 1);
    int n = 0;
    for (int i = 0; i < SIZE(coll); i++) {
        Entry *en = &ENTRIES(coll)[i];
        Obj *o = objOf(env, en->ref);
        int h = o ? holds(env, rv, text, db, o, holder) : -1, j = 0;
        if (h < 0) {
            free(found);
            return;
        }
        while (h > 0 && j < n && memcmp(found[j].ref, en->ref, 20)) j++;
        if (h > 0 && j == n) found[n++] = *en;
    }
    newTransient(env, rv, "os_collection", found, n * sizeof *found);
    free(found);
}

JNIEXPORT void COLL(CollPeer, osCollQuery)(JNIEnv *env, jclass c, jobject rv, jstring type,
        jstring text) {
    unsigned char r[24];
    Obj *o = selfRef(env, rv, r);
    if (!o) return;
    char *t = jstr(env, type), *q = jstr(env, text);
    query(env, rv, o, get32(r + 12), t, q, NULL);
    free(t);
    free(q);
}

/* The element type's database, the element type and the text of a query. */
JNIEXPORT void COLL(QueryPeer, osQueryCreate)(JNIEnv *env, jclass c, jobject rv, jstring type,
        jstring text, jint db, jint options) {
    Query q = { db, jstr(env, type), jstr(env, text) };
    if (compiles(env, rv, db, q.type, q.text)) {
        newTransient(env, rv, "os_coll_query", &q, sizeof q);
        return;
    }
    free(q.type);
    free(q.text);
}

JNIEXPORT void COLL(ListHolderPeer, osListHolderCreate)(JNIEnv *env, jclass c, jobject rv) {
    newTransient(env, rv, "os_list_holder", NULL, 0);
}

/* Binds a name to an int, in place of a value bound to it before. */
JNIEXPORT void COLL(ListHolderPeer, osListHolderBindInt)(JNIEnv *env, jclass c, jobject rv,
        jstring name, jint value) {
    Obj *o = self(env, rv);
    if (!o) return;
    char *n = jstr(env, name);
    int nb = o->len / sizeof(Binding), i = 0;
    Binding *b = malloc((nb + 1) * sizeof *b);
    if (nb) memcpy(b, o->img, nb * sizeof *b);
    while (i < nb && strcmp(b[i].name, n)) i++;
    if (i < nb) free(n);
    else b[nb++].name = n;
    b[i].value = value;
    setImage(o, (unsigned char *)b, nb * sizeof *b);
    ret(env, rv, R_VOID);
}

/* A bound query names its query and the holder of its bindings, which it reads when it runs. */
JNIEXPORT void COLL(BoundQueryPeer, osBoundQueryCreate)(JNIEnv *env, jclass c, jobject rv,
        jbyteArray query, jbyteArray holder) {
    BoundQuery bq;
    (*env)->GetByteArrayRegion(env, query, 0, 24, (jbyte *)bq.query);
    (*env)->GetByteArrayRegion(env, holder, 0, 24, (jbyte *)bq.holder);
    if (objOf(env, bq.query) && objOf(env, bq.holder))
        newTransient(env, rv, "os_bound_query", &bq, sizeof bq);
}

JNIEXPORT void COLL(CollPeer, osCollBqQuery)(JNIEnv *env, jclass c, jobject rv, jbyteArray bound,
        jboolean removeDups) {
    unsigned char r[24];
    Obj *o = self(env, rv), *bq, *q, *h;
    (*env)->GetByteArrayRegion(env, bound, 0, 24, (jbyte *)r);
    if (!o || !(bq = objOf(env, r)) || !(q = objOf(env, ((BoundQuery *)bq->img)->query))
        || !(h = objOf(env, ((BoundQuery *)bq->img)->holder))) return;
    Query *qy = (Query *)q->img;
    query(env, rv, o, qy->db, qy->type, qy->text, h);
}
