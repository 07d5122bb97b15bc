/*
 * Part of the stand-in for the database server's native client library (see osjisc.c): the
 * collection and query natives of com.zenvenix.coll.imp that the jobs call. A collection, cursor,
 * query, bound query or holder of bindings is an object of a server type (os_collection,
 * os_cursor ..., the names CollPeer.initialize pairs with the peer classes, and os_list_holder),
 * named by the 24-byte reference of its location. Its image holds its native state; Java never
 * fetches or stores the image of a peer. A collection's image is its behaviour, its cardinality
 * estimate and its entries, so an abort undoes its changes as it undoes any image's. Cursors,
 * queries, holders and query results live in the transient database (-3) and outlive the
 * transaction that made them. A query is the C++ expression text that QueryTranslate makes of a
 * Java query; it is interpreted over the stored images of the elements, in the forms
 * QueryTranslate writes. An index of a collection is an object of the cluster it was placed in,
 * holding its path and a key for each entry; it is kept up as the entries change, and a query
 * whose conjunction compares its path takes the entries to test from it.
 */
#include <ctype.h>
#include <setjmp.h>
#include <stdio.h>
#include "osjisc.h"

#define COLL(cls, name) JNICALL Java_com_zenvenix_coll_imp_##cls##_##name

/* The error the server answers for a query text it can't interpret; no Java class maps it. */
#define ERR_QUERY "err_coll_query_text"

/*
 * The behaviour of a collection, the bits of CollectionOptions.behavior with those of its kind:
 * duplicates kept (bags, lists, arrays and dictionaries; never sets), a duplicate insertion
 * answered with err_coll_duplicates rather than ignored, the order of the entries kept (which
 * List calls need; lists and arrays), and the cardinality maintained (the estimate is the count).
 */
enum { B_DUPLICATES = 1, B_SIGNAL_DUPLICATES = 2, B_ORDER = 4, B_CARDINALITY = 8 };
typedef struct { int behavior, estimate; } Header;          /* a collection's image: a header */
typedef struct { int key; unsigned char ref[24]; } Entry;   /* and its entries */
/* A cursor stands on an entry of its collection by position; past the last it stands on none. */
typedef struct { Obj *coll; int pos, off; } Cursor;
typedef struct { int db; char *type, *text; } Query;       /* a query's or a path's image */
/*
 * A holder's image is a run of bindings, each its size, the kind of its value, the value, then
 * its name and a string's bytes. A bound query's image is the reference of its query and a copy
 * of its holder's bindings, taken when it is made and when it is bound again.
 */
enum { B_INT = 1, B_LONG, B_STR, B_REF, B_NULL };
typedef struct { int size, kind, nameLen, len; long long i; unsigned char ref[24]; } Binding;
typedef struct { const unsigned char *b; int len; } Vars;   /* the bindings a query reads */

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
 * Turns a reference into its local form, an exported one into its cluster and location, so that
 * one object always has the same entry. Returns 0 after a throw.
 */
static int localRef(JNIEnv *env, unsigned char *r) {
    if (get32(r + 4) != -4) return 1;
    Segment *s = findSegment(env, get32(r + 12), get32(r + 8));
    if (!s || !objOf(env, r)) return 0;
    Export *e = &s->ex[get32(r) - 1];
    put32(r + 4, e->cluster);
    put32(r, e->loc);
    return 1;
}

/* Reads an element's reference in its local form; 0 after a throw. */
static int element(JNIEnv *env, jbyteArray a, unsigned char *r) {
    (*env)->GetByteArrayRegion(env, a, 0, 24, (jbyte *)r);
    return localRef(env, r);
}

/*
 * Makes an object of a server type with the given image, fills in its reference and returns it,
 * or NULL after a throw. The type is registered as Java registers it for a peer class, so both
 * get the same type code.
 */
static Obj *newServerObj(JNIEnv *env, int db, int seg, int cl, const char *type,
                         const void *img, int len, unsigned char *r) {
    char enc[64];
    snprintf(enc, sizeof enc, "C%s;{B_DMA_Cplusplus;}", type);
    int code = addClass(strdup(enc)), saved = inTxn;
    Cluster *c = db == -3 ? &transients : findCluster(env, db, seg, cl);
    if (!c) return NULL;
    if (db == -3) inTxn = 0;
    int loc = newObj(c, code, -1, img, len);
    inTxn = saved;
    putRef(r, db, seg, cl, loc, c->objs[INDEX(loc)]);
    return c->objs[INDEX(loc)];
}

/* Makes a peer object of a server type and returns its reference. */
static void newPeer(JNIEnv *env, jobject rv, int db, int seg, int cl, const char *type,
                    const void *img, int len) {
    unsigned char r[24];
    if (newServerObj(env, db, seg, cl, type, img, len, r)) retRef(env, rv, r);
}

static void newTransient(JNIEnv *env, jobject rv, const char *type, const void *img, int len) {
    newPeer(env, rv, -3, -3, 0, type, img, len);
}

/* ---------------------------------------------------------------- collections */

#define HEADER(o) ((Header *)(o)->img)
#define ENTRIES(o) ((Entry *)((o)->img + sizeof(Header)))
#define SIZE(o) (((o)->len - (int)sizeof(Header)) / (int)sizeof(Entry))

/*
 * The element reference of entry i of a collection or dictionary kept in a database, or NULL past
 * its last entry or for any other object: admin.c's garbage collector follows these.
 */
const unsigned char *collElement(Obj *o, int i) {
    if (o->type != classCode("os_collection") && o->type != classCode("os_Dictionary<int,void*>"))
        return NULL;
    return i < SIZE(o) ? ENTRIES(o)[i].ref : NULL;
}

/* The index of the entry of an element under a key (any key when key is NULL), or -1. */
static int find(Obj *o, const int *key, const unsigned char *r) {
    for (int i = 0; i < SIZE(o); i++)
        if ((!key || ENTRIES(o)[i].key == *key) && !memcmp(ENTRIES(o)[i].ref, r, 20)) return i;
    return -1;
}

/* The number of entries of an element. */
static int count(Obj *o, const unsigned char *r) {
    int n = 0;
    for (int i = 0; i < SIZE(o); i++)
        n += !memcmp(ENTRIES(o)[i].ref, r, 20);
    return n;
}

/*
 * The cursors over a collection stay on their entries when one is inserted (by 1) or removed (by
 * -1) at position i; a cursor on the removed entry stands on none, before the entry that followed.
 */
static void moveCursors(Obj *o, int i, int by) {
    int code = classCode("os_cursor");
    for (int k = 0; k < transients.n; k++) {
        Obj *c = transients.objs[k];
        Cursor *cur = (Cursor *)c->img;
        if (c->dead || c->type != code || cur->coll != o || cur->pos < i) continue;
        if (by < 0 && cur->pos == i) cur->off = 1;
        else cur->pos += by;
    }
}

static int keysAdmit(JNIEnv *env, jobject rv, Obj *o, const unsigned char *r,
                     const unsigned char *leaving);
static void keepIndexes(JNIEnv *env, Obj *o, const Entry *drop, const Entry *add);
static void dropIndexes(Obj *coll);

/*
 * The one path by which a collection's entries change: at position i, the entry there goes when
 * drop is 1 and add comes in when not NULL (both: a replacement), and so do their keys in the
 * collection's indexes. The image is replaced whole, so an abort undoes the change.
 */
static void change(JNIEnv *env, Obj *o, int i, int drop, const Entry *add) {
    keepIndexes(env, o, drop ? &ENTRIES(o)[i] : NULL, add);
    int n = SIZE(o), m = n - drop + (add != NULL);
    unsigned char *img = malloc(sizeof(Header) + (m > 0 ? m : 1) * sizeof(Entry));
    Entry *e = (Entry *)(img + sizeof(Header));
    memcpy(img, o->img, sizeof(Header) + i * sizeof *e);
    if (add) e[i] = *add;
    memcpy(e + i + (add != NULL), ENTRIES(o) + i + drop, (n - i - drop) * sizeof *e);
    setImage(o, img, sizeof(Header) + m * sizeof *e);
    if (drop != (add != NULL)) moveCursors(o, i, drop ? -1 : 1);
}

static void removeAt(JNIEnv *env, Obj *o, int i) {
    change(env, o, i, 1, NULL);
}

/*
 * Whether an element may come in under a key, in place of the element leaving (or NULL): 1 if
 * so, 0 if the collection keeps no duplicates and holds it already, or -1 after answering an
 * error: a null, that duplicate when the collection signals duplicates and quiet is 0, or a key
 * that an index refuses.
 */
static int admits(JNIEnv *env, jobject rv, Obj *o, int key, const unsigned char *r, int quiet,
                  const unsigned char *leaving) {
    if (isNull(r)) {
        retError(env, rv, "err_coll_nulls", "A null element can't be inserted into a collection");
        return -1;
    }
    if (HEADER(o)->behavior & B_DUPLICATES || find(o, &key, r) < 0)
        return keysAdmit(env, rv, o, r, leaving);
    if (quiet || !(HEADER(o)->behavior & B_SIGNAL_DUPLICATES)) return 0;
    retError(env, rv, "err_coll_duplicates", "The collection holds that element already");
    return -1;
}

/* Inserts an element under a key at position i (-1: at the end) if the collection admits it. */
static void insert(JNIEnv *env, jobject rv, Obj *o, int i, int key, jbyteArray elem) {
    unsigned char r[24];
    int k;
    if (!o || !element(env, elem, r) || (k = admits(env, rv, o, key, r, 0, NULL)) < 0) return;
    Entry e = { key };
    memcpy(e.ref, r, 24);
    if (k) change(env, o, i < 0 ? SIZE(o) : i, 0, &e);
    ret(env, rv, R_VOID);
}

/* The collection that a Collection argument names, or NULL after an error. */
static Obj *other(JNIEnv *env, jobject rv, jbyteArray a) {
    unsigned char r[24];
    (*env)->GetByteArrayRegion(env, a, 0, 24, (jbyte *)r);
    if (!isNull(r)) return objOf(env, r);
    retError(env, rv, "err_coll_nulls", "A null collection was given");
    return NULL;
}

/* An int field of an object, 0 for a null object. */
static int intField(JNIEnv *env, jobject o, const char *name) {
    return o ? (*env)->GetIntField(env, o, fieldId(env, o, name, "I")) : 0;
}

/*
 * Makes a collection: the options' behaviour with the bits that its kind has set (on) or cleared
 * (off), their expected size as its cardinality estimate, and, for an array, that many entries of
 * its fill element unless that is null.
 */
static void create(JNIEnv *env, jobject rv, int db, int seg, int cl, const char *type,
                   jobject options, int on, int off, jbyteArray fill) {
    int behavior = intField(env, options, "behavior");
    int size = intField(env, options, "expectedSize");
    unsigned char r[24];
    if (fill && !element(env, fill, r)) return;
    int n = fill && !isNull(r) && size > 0 ? size : 0, len = sizeof(Header) + n * sizeof(Entry);
    unsigned char *img = malloc(len);
    *(Header *)img = (Header){ (behavior | on) & ~off, size };
    for (int i = 0; i < n; i++) {
        Entry *e = (Entry *)(img + sizeof(Header)) + i;
        e->key = 0;
        memcpy(e->ref, r, 24);
    }
    newPeer(env, rv, db, seg, cl, type, img, len);
    free(img);
}

JNIEXPORT void COLL(CollPeer, osCollCreateSet)(JNIEnv *env, jclass c, jobject rv, jint db,
        jint seg, jint cl, jobject options) {
    create(env, rv, db, seg, cl, "os_collection", options, 0, B_DUPLICATES, NULL);
}

JNIEXPORT void COLL(CollPeer, osCollCreateBag)(JNIEnv *env, jclass c, jobject rv, jint db,
        jint seg, jint cl, jobject options) {
    create(env, rv, db, seg, cl, "os_collection", options, B_DUPLICATES, 0, NULL);
}

JNIEXPORT void COLL(CollPeer, osCollCreateList)(JNIEnv *env, jclass c, jobject rv, jint db,
        jint seg, jint cl, jobject options) {
    create(env, rv, db, seg, cl, "os_collection", options, B_DUPLICATES | B_ORDER, 0, NULL);
}

JNIEXPORT void COLL(CollPeer, osCollCreateArray)(JNIEnv *env, jclass c, jobject rv, jint db,
        jint seg, jint cl, jobject options, jbyteArray fill) {
    create(env, rv, db, seg, cl, "os_collection", options, B_DUPLICATES | B_ORDER, 0, fill);
}

JNIEXPORT void COLL(CollPeer, osCollInsert)(JNIEnv *env, jclass c, jobject rv, jbyteArray elem) {
    insert(env, rv, self(env, rv), -1, 0, elem);
}

/* Removes one entry of an element. */
JNIEXPORT void COLL(CollPeer, osCollRemove)(JNIEnv *env, jclass c, jobject rv, jbyteArray elem) {
    unsigned char r[24];
    Obj *o = self(env, rv);
    if (!o || !element(env, elem, r)) return;
    int i = find(o, NULL, r);
    if (i >= 0) removeAt(env, o, i);
    retBoolean(env, rv, i >= 0);
}

JNIEXPORT void COLL(CollPeer, osCollContains)(JNIEnv *env, jclass c, jobject rv, jbyteArray elem) {
    unsigned char r[24];
    Obj *o = self(env, rv);
    if (o && element(env, elem, r)) retBoolean(env, rv, find(o, NULL, r) >= 0);
}

JNIEXPORT void COLL(CollPeer, osCollCount)(JNIEnv *env, jclass c, jobject rv, jbyteArray elem) {
    unsigned char r[24];
    Obj *o = self(env, rv);
    if (o && element(env, elem, r)) retInt(env, rv, count(o, r));
}

JNIEXPORT void COLL(CollPeer, osCollCardinality)(JNIEnv *env, jclass c, jobject rv) {
    Obj *o = self(env, rv);
    if (o) retInt(env, rv, SIZE(o));
}

/* ---------------------------------------------------------------- the whole collection */

/* Destroys a peer object; one in a database comes back if the transaction aborts. */
static void destroy(JNIEnv *env, jobject rv) {
    unsigned char r[24];
    Obj *o = selfRef(env, rv, r);
    if (!o) return;
    if (get32(r + 12) == -3) o->dead = 1;
    else destroyObj(o);
    ret(env, rv, R_VOID);
}

/* Destroys a collection with its indexes. */
JNIEXPORT void COLL(CollPeer, osCollDestroy)(JNIEnv *env, jclass c, jobject rv) {
    Obj *o = self(env, rv);
    if (!o) return;
    dropIndexes(o);
    destroy(env, rv);
}

JNIEXPORT void COLL(CollPeer, osCollClear)(JNIEnv *env, jclass c, jobject rv) {
    Obj *o = self(env, rv);
    if (!o) return;
    for (int i = SIZE(o) - 1; i >= 0; i--)
        removeAt(env, o, i);
    ret(env, rv, R_VOID);
}

JNIEXPORT void COLL(CollPeer, osCollEmpty)(JNIEnv *env, jclass c, jobject rv) {
    Obj *o = self(env, rv);
    if (o) retBoolean(env, rv, SIZE(o) == 0);
}

/* Answers the first element; an empty collection has none, and only() wants the one element. */
static void first(JNIEnv *env, jobject rv, int only) {
    Obj *o = self(env, rv);
    if (!o) return;
    if (only && SIZE(o) != 1)
        retError(env, rv, "err_coll_not_singleton", "The collection doesn't hold one element");
    else if (!SIZE(o)) retError(env, rv, "err_coll_empty", "The collection is empty");
    else retRef(env, rv, ENTRIES(o)[0].ref);
}

JNIEXPORT void COLL(CollPeer, osCollPick)(JNIEnv *env, jclass c, jobject rv) {
    first(env, rv, 0);
}

JNIEXPORT void COLL(CollPeer, osCollOnly)(JNIEnv *env, jclass c, jobject rv) {
    first(env, rv, 1);
}

/* ---------------------------------------------------------------- comparisons and set algebra */

/* Whether every element is in b at least as often as in a (a bag's elements count). */
static int subset(Obj *a, Obj *b) {
    for (int i = 0; i < SIZE(a); i++)
        if (count(a, ENTRIES(a)[i].ref) > count(b, ENTRIES(a)[i].ref)) return 0;
    return 1;
}

/* Compares a collection with another: 0 equal, 1 subset, 2 proper subset. */
static void compareWith(JNIEnv *env, jobject rv, jbyteArray with, int how) {
    Obj *a = self(env, rv), *b;
    if (!a || !(b = other(env, rv, with))) return;
    int n = SIZE(a), m = SIZE(b);
    retBoolean(env, rv, (how == 0 ? n == m : how == 1 ? n <= m : n < m) && subset(a, b));
}

JNIEXPORT void COLL(CollPeer, osCollEquals)(JNIEnv *env, jclass c, jobject rv, jbyteArray with) {
    compareWith(env, rv, with, 0);
}

JNIEXPORT void COLL(CollPeer, osCollSubset)(JNIEnv *env, jclass c, jobject rv, jbyteArray with) {
    compareWith(env, rv, with, 1);
}

JNIEXPORT void COLL(CollPeer, osCollProperSubset)(JNIEnv *env, jclass c, jobject rv,
        jbyteArray with) {
    compareWith(env, rv, with, 2);
}

/* Adds the entries of b to a, each that a admits, at its end; 0 after an error. */
static int add(JNIEnv *env, jobject rv, Obj *a, Obj *b) {
    for (int i = 0, n = SIZE(b), k; i < n; i++) {
        Entry e = ENTRIES(b)[i];
        if ((k = admits(env, rv, a, e.key, e.ref, 1, NULL)) < 0) return 0;
        if (k) change(env, a, SIZE(a), 0, &e);
    }
    return 1;
}

JNIEXPORT void COLL(CollPeer, osCollUnionWith)(JNIEnv *env, jclass c, jobject rv,
        jbyteArray with) {
    Obj *a = self(env, rv), *b;
    if (a && (b = other(env, rv, with)) && add(env, rv, a, b)) ret(env, rv, R_VOID);
}

/* Keeps (keep 1) or removes (keep 0) the entries of a whose element b holds. */
static void retain(JNIEnv *env, jobject rv, jbyteArray with, int keep) {
    Obj *a = self(env, rv), *b;
    if (!a || !(b = other(env, rv, with))) return;
    for (int i = SIZE(a) - 1; i >= 0; i--)
        if ((find(b, NULL, ENTRIES(a)[i].ref) >= 0) != keep) removeAt(env, a, i);
    ret(env, rv, R_VOID);
}

JNIEXPORT void COLL(CollPeer, osCollIntersectionWith)(JNIEnv *env, jclass c, jobject rv,
        jbyteArray with) {
    retain(env, rv, with, 1);
}

JNIEXPORT void COLL(CollPeer, osCollDifferenceWith)(JNIEnv *env, jclass c, jobject rv,
        jbyteArray with) {
    retain(env, rv, with, 0);
}

/* Gives a collection the entries of another, those that its behaviour admits. */
static void assign(JNIEnv *env, jobject rv, jbyteArray from) {
    Obj *a = self(env, rv), *b;
    if (!a || !(b = other(env, rv, from))) return;
    if (a != b) {
        for (int i = SIZE(a) - 1; i >= 0; i--)
            removeAt(env, a, i);
        if (!add(env, rv, a, b)) return;
    }
    ret(env, rv, R_VOID);
}

JNIEXPORT void COLL(CollPeer, osCollAssign)(JNIEnv *env, jclass c, jobject rv, jbyteArray from) {
    assign(env, rv, from);
}

/*
 * Before elements of another collection come into one of segment seg: each must lie in that
 * segment or be exported.
 */
JNIEXPORT void COLL(CollPeer, osCheckStorageConstraints)(JNIEnv *env, jclass c, jobject rv,
        jint db, jint seg, jbyteArray from) {
    Obj *b = other(env, rv, from);
    if (!b) return;
    for (int i = 0; i < SIZE(b); i++) {
        const unsigned char *r = ENTRIES(b)[i].ref;
        if (get32(r + 12) == db && get32(r + 8) == seg) continue;
        Segment *s = findSegment(env, get32(r + 12), get32(r + 8));
        int k = 0;
        if (!s) return;
        while (k < s->nex && (s->ex[k].cluster != get32(r + 4) || s->ex[k].loc != get32(r))) k++;
        if (k == s->nex) {
            jclass e = (*env)->FindClass(env, "com/zenvenix/ObjectNotExportedException");
            jmethodID m = (*env)->GetMethodID(env, e, "<init>",
                    "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)V");
            jstring msg = (*env)->NewStringUTF(env, "An element of the other collection lies in "
                    "another segment than this collection and is not exported.");
            (*env)->Throw(env, (*env)->NewObject(env, e, m, msg, NULL, NULL));
            return;
        }
    }
    ret(env, rv, R_VOID);
}

/* ---------------------------------------------------------------- cardinality and behaviour */

JNIEXPORT void COLL(CollPeer, osCollGetBehavior)(JNIEnv *env, jclass c, jobject rv) {
    Obj *o = self(env, rv);
    if (o) retInt(env, rv, HEADER(o)->behavior);
}

JNIEXPORT void COLL(CollPeer, osCollCardinalityIsMaintained)(JNIEnv *env, jclass c, jobject rv) {
    Obj *o = self(env, rv);
    if (o) retBoolean(env, rv, HEADER(o)->behavior & B_CARDINALITY);
}

/* A maintained cardinality is the count of the entries; another is the estimate last set. */
JNIEXPORT void COLL(CollPeer, osCollCardinalityEstimate)(JNIEnv *env, jclass c, jobject rv) {
    Obj *o = self(env, rv);
    if (o) retInt(env, rv, HEADER(o)->behavior & B_CARDINALITY ? SIZE(o) : HEADER(o)->estimate);
}

static void setEstimate(Obj *o, int estimate) {
    unsigned char *img = malloc(o->len);
    memcpy(img, o->img, o->len);
    ((Header *)img)->estimate = estimate;
    setImage(o, img, o->len);
}

/*
 * Sets the estimate. A collection that maintains its cardinality has none to set: it refuses,
 * unless the setting is conditional (isConditional names an object), which then does nothing.
 */
JNIEXPORT void COLL(CollPeer, osCollSetCardinality)(JNIEnv *env, jclass c, jobject rv, jint card,
        jbyteArray conditional) {
    unsigned char r[24];
    Obj *o = self(env, rv);
    if (!o) return;
    (*env)->GetByteArrayRegion(env, conditional, 0, 24, (jbyte *)r);
    if (!(HEADER(o)->behavior & B_CARDINALITY)) setEstimate(o, card);
    else if (isNull(r)) {
        retError(env, rv, "err_coll_not_supported", "The collection maintains its cardinality");
        return;
    }
    ret(env, rv, R_VOID);
}

/* Sets the estimate to the count of the entries. */
JNIEXPORT void COLL(CollPeer, osCollUpdateCardinality)(JNIEnv *env, jclass c, jobject rv) {
    Obj *o = self(env, rv);
    if (!o) return;
    setEstimate(o, SIZE(o));
    retInt(env, rv, SIZE(o));
}

/* ---------------------------------------------------------------- cursors */

/* The collection of a cursor; NULL after a throw when it was destroyed. */
static Obj *collOf(JNIEnv *env, Cursor *cur) {
    if (!cur->coll->dead) return cur->coll;
    throwj(env, "com/zenvenix/ObjectNotFoundException", "The collection of a cursor is destroyed");
    return NULL;
}

/* Answers the element the cursor stands on, or null when it stands on none. */
static void retAt(JNIEnv *env, jobject rv, Cursor *cur) {
    unsigned char r[24];
    Obj *o = collOf(env, cur);
    if (!o) return;
    if (!cur->off && cur->pos < SIZE(o)) memcpy(r, ENTRIES(o)[cur->pos].ref, 24);
    else nullRef(r);
    retRef(env, rv, r);
}

JNIEXPORT void COLL(CursorPeer, osCursorCreate)(JNIEnv *env, jclass c, jobject rv,
        jbyteArray coll, jint switches) {
    unsigned char r[24];
    Cursor cur = { .pos = 0 };
    (*env)->GetByteArrayRegion(env, coll, 0, 24, (jbyte *)r);
    if ((cur.coll = objOf(env, r))) newTransient(env, rv, "os_cursor", &cur, sizeof cur);
}

JNIEXPORT void COLL(CursorPeer, osCursorFirst)(JNIEnv *env, jclass c, jobject rv) {
    Obj *o = self(env, rv);
    if (!o) return;
    ((Cursor *)o->img)->pos = ((Cursor *)o->img)->off = 0;
    retAt(env, rv, (Cursor *)o->img);
}

/* Moves to the next entry; from a removed entry's place, to the entry that followed it. */
JNIEXPORT void COLL(CursorPeer, osCursorNext)(JNIEnv *env, jclass c, jobject rv) {
    Obj *o = self(env, rv), *coll;
    if (!o || !(coll = collOf(env, (Cursor *)o->img))) return;
    Cursor *cur = (Cursor *)o->img;
    if (cur->off) cur->off = 0;
    else if (cur->pos < SIZE(coll)) cur->pos++;
    retAt(env, rv, cur);
}

JNIEXPORT void COLL(CursorPeer, osCursorMore)(JNIEnv *env, jclass c, jobject rv) {
    Obj *o = self(env, rv), *coll;
    Cursor *cur = o ? (Cursor *)o->img : NULL;
    if (cur && (coll = collOf(env, cur))) retBoolean(env, rv, !cur->off && cur->pos < SIZE(coll));
}

JNIEXPORT void COLL(CursorPeer, osCursorDestroy)(JNIEnv *env, jclass c, jobject rv) {
    destroy(env, rv);
}

/* The cursor a call names, standing on an entry of o; NULL after an error or a throw. */
static Cursor *cursorOn(JNIEnv *env, jobject rv, Obj *o, jbyteArray a) {
    unsigned char r[24];
    (*env)->GetByteArrayRegion(env, a, 0, 24, (jbyte *)r);
    Obj *c = isNull(r) ? NULL : objOf(env, r);
    Cursor *cur = c ? (Cursor *)c->img : NULL;
    if (cur && cur->coll != o)
        retError(env, rv, "err_coll_illegal_cursor", "The cursor is not over this collection");
    else if (isNull(r) || (cur && (cur->off || cur->pos >= SIZE(o))))
        retError(env, rv, "err_coll_null_cursor", "The cursor stands on no element");
    else return cur;
    return NULL;
}

/* ---------------------------------------------------------------- lists and arrays */

/* The collection a List call is made on, which must keep the order of its entries. */
static Obj *ordered(JNIEnv *env, jobject rv) {
    Obj *o = self(env, rv);
    if (!o || HEADER(o)->behavior & B_ORDER) return o;
    retError(env, rv, "err_coll_not_supported", "The collection keeps no order of its entries");
    return NULL;
}

/*
 * The position of the entry that a List call names on o, by index, under a cursor (when cursor
 * is not NULL) or at an end (end 1 the first, 2 the last); -1 after an error.
 */
static int entryAt(JNIEnv *env, jobject rv, Obj *o, int index, jbyteArray cursor, int end) {
    Cursor *cur;
    if (!o) return -1;
    if (cursor) return (cur = cursorOn(env, rv, o, cursor)) ? cur->pos : -1;
    if (end && !SIZE(o)) retError(env, rv, "err_coll_empty", "The collection is empty");
    else if (end) return end == 1 ? 0 : SIZE(o) - 1;
    else if (index >= 0 && index < SIZE(o)) return index;
    else retError(env, rv, "err_coll_out_of_range", "No entry is at that position");
    return -1;
}

JNIEXPORT void COLL(CollPeer, osCollInsertFirst)(JNIEnv *env, jclass c, jobject rv,
        jbyteArray elem) {
    insert(env, rv, ordered(env, rv), 0, 0, elem);
}

JNIEXPORT void COLL(CollPeer, osCollInsertLast)(JNIEnv *env, jclass c, jobject rv,
        jbyteArray elem) {
    insert(env, rv, ordered(env, rv), -1, 0, elem);
}

/* Inserts before or after (after 1) the entry at an index or under a cursor. */
static void insertBy(JNIEnv *env, jobject rv, jbyteArray elem, int index, jbyteArray cursor,
                     int after) {
    Obj *o = ordered(env, rv);
    int i = entryAt(env, rv, o, index, cursor, 0);
    if (i >= 0) insert(env, rv, o, i + after, 0, elem);
}

JNIEXPORT void COLL(CollPeer, osCollInsertAfterPosition)(JNIEnv *env, jclass c, jobject rv,
        jbyteArray elem, jint index) {
    insertBy(env, rv, elem, index, NULL, 1);
}

JNIEXPORT void COLL(CollPeer, osCollInsertBeforePosition)(JNIEnv *env, jclass c, jobject rv,
        jbyteArray elem, jint index) {
    insertBy(env, rv, elem, index, NULL, 0);
}

JNIEXPORT void COLL(CollPeer, osCollInsertAfterCursor)(JNIEnv *env, jclass c, jobject rv,
        jbyteArray elem, jbyteArray cursor) {
    insertBy(env, rv, elem, 0, cursor, 1);
}

JNIEXPORT void COLL(CollPeer, osCollInsertBeforeCursor)(JNIEnv *env, jclass c, jobject rv,
        jbyteArray elem, jbyteArray cursor) {
    insertBy(env, rv, elem, 0, cursor, 0);
}

/* Answers the element of the entry that a List call names, removing the entry (take 1) or not. */
static void retrieve(JNIEnv *env, jobject rv, int index, jbyteArray cursor, int end, int take) {
    Obj *o = ordered(env, rv);
    int i = entryAt(env, rv, o, index, cursor, end);
    if (i < 0) return;
    unsigned char r[24];
    memcpy(r, ENTRIES(o)[i].ref, 24);
    if (take) removeAt(env, o, i);
    if (take && !end) ret(env, rv, R_VOID);
    else retRef(env, rv, r);
}

JNIEXPORT void COLL(CollPeer, osCollRetrievePosition)(JNIEnv *env, jclass c, jobject rv,
        jint index) {
    retrieve(env, rv, index, NULL, 0, 0);
}

JNIEXPORT void COLL(CollPeer, osCollRetrieve)(JNIEnv *env, jclass c, jobject rv,
        jbyteArray cursor) {
    retrieve(env, rv, 0, cursor, 0, 0);
}

JNIEXPORT void COLL(CollPeer, osCollRetrieveFirst)(JNIEnv *env, jclass c, jobject rv) {
    retrieve(env, rv, 0, NULL, 1, 0);
}

JNIEXPORT void COLL(CollPeer, osCollRetrieveLast)(JNIEnv *env, jclass c, jobject rv) {
    retrieve(env, rv, 0, NULL, 2, 0);
}

JNIEXPORT void COLL(CollPeer, osCollRemoveAtPosition)(JNIEnv *env, jclass c, jobject rv,
        jint index) {
    retrieve(env, rv, index, NULL, 0, 1);
}

JNIEXPORT void COLL(CollPeer, osCollRemoveAt)(JNIEnv *env, jclass c, jobject rv,
        jbyteArray cursor) {
    retrieve(env, rv, 0, cursor, 0, 1);
}

JNIEXPORT void COLL(CollPeer, osCollRemoveFirst)(JNIEnv *env, jclass c, jobject rv) {
    retrieve(env, rv, 0, NULL, 1, 1);
}

JNIEXPORT void COLL(CollPeer, osCollRemoveLast)(JNIEnv *env, jclass c, jobject rv) {
    retrieve(env, rv, 0, NULL, 2, 1);
}

/*
 * Puts an element in place of the entry at an index or under a cursor, if the collection admits
 * it; if it holds the element elsewhere already and keeps no duplicates, the entry only goes.
 */
static void replace(JNIEnv *env, jobject rv, jbyteArray elem, int index, jbyteArray cursor) {
    unsigned char r[24];
    Obj *o = ordered(env, rv);
    int i = entryAt(env, rv, o, index, cursor, 0), k = 1;
    if (i < 0 || !element(env, elem, r)) return;
    Entry e = ENTRIES(o)[i];
    if (memcmp(e.ref, r, 20) && (k = admits(env, rv, o, e.key, r, 0, e.ref)) < 0) return;
    memcpy(e.ref, r, 24);
    if (k) change(env, o, i, 1, &e);
    else removeAt(env, o, i);
    ret(env, rv, R_VOID);
}

JNIEXPORT void COLL(CollPeer, osCollReplaceAtPosition)(JNIEnv *env, jclass c, jobject rv,
        jbyteArray elem, jint index) {
    replace(env, rv, elem, index, NULL);
}

JNIEXPORT void COLL(CollPeer, osCollReplaceAt)(JNIEnv *env, jclass c, jobject rv,
        jbyteArray elem, jbyteArray cursor) {
    replace(env, rv, elem, 0, cursor);
}

/* Whether two collections hold the same elements in the same order. */
JNIEXPORT void COLL(CollPeer, osCollOrderedEqual)(JNIEnv *env, jclass c, jobject rv,
        jbyteArray list) {
    Obj *a = self(env, rv), *b;
    if (!a || !(b = other(env, rv, list))) return;
    int eq = SIZE(a) == SIZE(b);
    for (int i = 0; eq && i < SIZE(a); i++)
        eq = !memcmp(ENTRIES(a)[i].ref, ENTRIES(b)[i].ref, 20);
    retBoolean(env, rv, eq);
}

/* ---------------------------------------------------------------- dictionaries keyed by int */

/* A dictionary keeps every value inserted under a key, in the order of insertion. */
JNIEXPORT void COLL(DictPeer_1int, osDictIntCreate)(JNIEnv *env, jclass c, jobject rv, jint db,
        jint seg, jint cl, jobject options) {
    create(env, rv, db, seg, cl, "os_Dictionary<int,void*>", options, B_DUPLICATES, 0, NULL);
}

JNIEXPORT void COLL(DictPeer_1int, osDictIntInsert)(JNIEnv *env, jclass c, jobject rv, jint key,
        jbyteArray value) {
    insert(env, rv, self(env, rv), -1, key, value);
}

/* The position of the which-th value under a key (from 0), or -1. */
static int valueAt(Obj *o, int key, int which) {
    for (int i = 0; i < SIZE(o); i++)
        if (ENTRIES(o)[i].key == key && which-- == 0) return i;
    return -1;
}

/* Answers the which-th value under a key, removing it (take 1) or not; null when there is none. */
static void value(JNIEnv *env, jobject rv, int key, int which, int take) {
    unsigned char r[24];
    Obj *o = self(env, rv);
    if (!o) return;
    int i = valueAt(o, key, which);
    if (i >= 0) memcpy(r, ENTRIES(o)[i].ref, 24);
    else nullRef(r);
    if (i >= 0 && take) removeAt(env, o, i);
    retRef(env, rv, r);
}

JNIEXPORT void COLL(DictPeer_1int, osDictIntPick)(JNIEnv *env, jclass c, jobject rv, jint key) {
    value(env, rv, key, 0, 0);
}

JNIEXPORT void COLL(DictPeer_1int, osDictIntRemoveValue)(JNIEnv *env, jclass c, jobject rv,
        jint key, jint which) {
    value(env, rv, key, which, 1);
}

JNIEXPORT void COLL(DictPeer_1int, osDictIntCountValues)(JNIEnv *env, jclass c, jobject rv,
        jint key) {
    Obj *o = self(env, rv);
    int n = 0;
    if (!o) return;
    for (int i = 0; i < SIZE(o); i++)
        n += ENTRIES(o)[i].key == key;
    retInt(env, rv, n);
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
    if (i >= 0) removeAt(env, o, i);
    ret(env, rv, R_VOID);
}

/* The key of the entry a cursor stands on. */
JNIEXPORT void COLL(DictPeer_1int, osDictIntRetrieveKey)(JNIEnv *env, jclass c, jobject rv,
        jbyteArray cursor) {
    Obj *o = self(env, rv);
    Cursor *cur = o ? cursorOn(env, rv, o, cursor) : NULL;
    if (cur) retInt(env, rv, ENTRIES(o)[cur->pos].key);
}

JNIEXPORT void COLL(DictPeer_1int, osDictIntSet)(JNIEnv *env, jclass c, jobject rv,
        jbyteArray from) {
    assign(env, rv, from);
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
 * no comparison; with the kind of binding it was read from when it is a free variable's.
 */
enum { V_NONE, V_INT, V_STR, V_REF };
typedef struct { int kind; long long i; const unsigned char *s; int len, bound; } Val;

typedef struct {
    JNIEnv *env;
    jmp_buf fail;
    const char *p, *errName, *err;
    int db;
    Obj *obj;          /* the element, or NULL to check the text (or, with vars, a value) only */
    const Vars *vars;  /* the free variables' values, or NULL for a query that has none */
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

/* The reference of a null, as a free variable bound to null reads under (void*). */
static const unsigned char NULL_REF[24] = {
    [12] = 0xff, 0xff, 0xff, 0xff, [20] = 0xff, 0xff, 0xff, 0xff
};

#define BNAME(b) ((const char *)((b) + 1))
#define BSTR(b) ((const unsigned char *)BNAME(b) + (b)->nameLen + 1)
#define BNEXT(b) ((const Binding *)((const char *)(b) + (b)->size))

/* The binding of a name in a run of bindings, or NULL. */
static const Binding *binding(const Vars *v, const char *name, int len) {
    for (const Binding *b = (const Binding *)v->b; (const unsigned char *)b < v->b + v->len;
         b = BNEXT(b))
        if (b->nameLen == len && !strncmp(BNAME(b), name, len)) return b;
    return NULL;
}

/* The value of a free variable. */
static Val variable(Eval *e, const char *name, int len) {
    static const int kinds[] = { 0, V_INT, V_INT, V_STR, V_REF, V_NONE };
    if (!e->vars) fail(e, ERR_QUERY, "A query names a field its class doesn't have");
    const Binding *b = binding(e->vars, name, len);
    if (!b) fail(e, "err_coll_query_bind", "A free variable of a query is not bound");
    Val v = { kinds[b->kind], b->i, b->kind == B_STR ? BSTR(b) : b->ref, b->len, b->kind };
    return v;
}

/*
 * The order of two values of one kind: ints by value, strings by their bytes, references in
 * their local form by the object they name (any two objects only differ).
 */
static int order(Val a, Val b) {
    if (a.kind == V_INT) return (a.i > b.i) - (a.i < b.i);
    if (a.kind == V_REF)
        return isNull(a.s) || isNull(b.s) ? isNull(a.s) != isNull(b.s) : memcmp(a.s, b.s, 16) != 0;
    int c = memcmp(a.s, b.s, a.len < b.len ? a.len : b.len);
    return c ? c : a.len - b.len;
}

/* Whether a comparison operator holds of an order. */
static int holdsFor(int c, const char *op) {
    return op[0] == '=' ? c == 0 : op[0] == '!' ? c != 0 : op[0] == '<'
           ? (op[1] ? c <= 0 : c < 0) : (op[1] ? c >= 0 : c > 0);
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
        if (!o) {   /* checking the text or reading a value only, or behind a null reference */
            if (eat(e, "->")) continue;
            return first && !call && e->vars ? variable(e, name, len) : (Val){ V_NONE };
        }
        if (!(k = classOf(e->env, o->type))) fail(e, NULL, NULL);
        if ((off = fieldOf(k, name, len, &type, &decl)) < 0) {
            if (!first || call) fail(e, ERR_QUERY, "A query names a field its class doesn't have");
            return variable(e, name, len);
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

/*
 * The casts QueryTranslate puts before a free variable, which must be bound to a value of that
 * type (B_INT ... B_REF); a null is a string that matches nothing, or the null reference.
 */
static Val cast(Eval *e, int bound, Val v) {
    static const int kinds[] = { 0, V_INT, V_INT, V_STR, V_REF };
    int isNullBound = v.bound == B_NULL && (bound == B_STR || bound == B_REF);
    if (v.bound ? v.bound != bound && !isNullBound : v.kind != V_NONE && v.kind != kinds[bound])
        fail(e, "err_coll_query_bind", "A free variable of a query is bound to another type");
    if (isNullBound && bound == B_REF) v = (Val){ V_REF, 0, NULL_REF };
    return v;
}

static Val unary(Eval *e) {
    Val v;
    if (eat(e, "!")) return num(!truth(e, unary(e)));
    if (eat(e, "(int)")) {
        v = cast(e, B_INT, unary(e));
        v.i = (int)v.i;
        return v;
    }
    if (eat(e, "*(os_dma_8byte_signed_int*)")) return cast(e, B_LONG, unary(e));
    if (eat(e, "(char *)")) return cast(e, B_STR, unary(e));
    if (eat(e, "(void*)")) return cast(e, B_REF, unary(e));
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
        if (a.kind == V_NONE || b.kind == V_NONE) return (Val){ V_NONE };
        if (a.kind != V_STR || b.kind != V_STR) fail(e, ERR_QUERY, "strcmp of a non-string");
        return num(order(a, b));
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

/* A reference value in its local form, copied into buf. */
static Val local(Eval *e, Val v, unsigned char *buf) {
    if (v.kind != V_REF || isNull(v.s)) return v;
    memcpy(buf, v.s, 24);
    if (!localRef(e->env, buf)) fail(e, NULL, NULL);
    v.s = buf;
    return v;
}

/*
 * Compares ints or references (only for equality); a comparison with a value not known doesn't
 * hold.
 */
static Val compare(Eval *e, Val a, const char *op, Val b) {
    unsigned char ra[24], rb[24];
    if (a.kind == V_NONE || b.kind == V_NONE) return num(0);
    if (a.kind != b.kind || a.kind == V_STR || (a.kind == V_REF && op[0] != '=' && op[0] != '!'))
        fail(e, ERR_QUERY, "A query compares values it can't compare");
    return num(holdsFor(order(local(e, a, ra), local(e, b, rb)), op));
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
 * Evaluates a text on an element, or only checks it when obj is NULL (with vars, reads a value
 * that names no field), into v, as a condition when cond is 1: 1, or 0 after an error, which is
 * answered through rv (when not NULL) unless a Java exception is pending.
 */
static int eval(JNIEnv *env, jobject rv, const char *text, int db, Obj *obj, const Vars *vars,
                int cond, Val *v) {
    Eval e = { env, .p = text, .db = db, .obj = obj, .vars = vars };
    if (setjmp(e.fail)) {
        if (e.errName && rv) retError(env, rv, e.errName, e.err);
        return 0;
    }
    *v = orExpr(&e);
    if (cond) *v = num(truth(&e, *v));
    eat(&e, "");
    if (*e.p) fail(&e, ERR_QUERY, "Syntax error in a query");
    return 1;
}

/* 1 if a query holds of an element, 0 if not, -1 after an error. */
static int holds(JNIEnv *env, jobject rv, const char *text, int db, Obj *obj, const Vars *vars) {
    Val v;
    return eval(env, rv, text, db, obj, vars, 1, &v) ? v.i != 0 : -1;
}

/*
 * Whether a query's (or a path's) element type is installed and its text can be read; if not,
 * answers why.
 */
static int compiles(JNIEnv *env, jobject rv, int db, const char *type, const char *text) {
    Val v;
    if (!installed(db, type)) {
        retError(env, rv, ERR_QUERY,
                 "The element type of a query is not installed in its database");
        return 0;
    }
    return eval(env, rv, text, db, NULL, NULL, 1, &v);
}

/* ---------------------------------------------------------------- indexes */

/*
 * The switches of an index (Java gives them no names; these are the plainest): 1 ordered, so that
 * it serves every comparison and not only ==, and 2 unique, a second equal key being refused with
 * err_index_duplicate_key.
 */
enum { S_ORDERED = 1, S_UNIQUE = 2 };
/*
 * An index's image: its collection, its path's database, its switches and the lengths of its
 * element type and path, which follow; then a key for each entry of the collection, each the
 * entry, the kind and value of the path on its element, and a string's or reference's bytes.
 */
typedef struct { Obj *coll; int db, switches, typeLen, pathLen; } IndexHead;
typedef struct { Entry entry; int kind, len; long long i; } Key;

#define ALIGN8(n) (((n) + 7) & ~7)
#define IX(o) ((IndexHead *)(o)->img)
#define IXTYPE(o) ((char *)(IX(o) + 1))
#define IXPATH(o) (IXTYPE(o) + IX(o)->typeLen + 1)
#define KEYS(o) ((Key *)(IXTYPE(o) + ALIGN8(IX(o)->typeLen + IX(o)->pathLen + 2)))
#define KEYEND(o) ((Key *)((o)->img + (o)->len))
#define NEXTKEY(k) ((Key *)((unsigned char *)((k) + 1) + ALIGN8((k)->len)))

static Obj **indexes; static int nindexes, capindexes;   /* every index made */
static int recordUse, uses;   /* whether the uses of indexes are counted, and their count */

/* An image being built: each piece appended is padded to 8 bytes. */
typedef struct { unsigned char *b; int n, cap; } Buf;

static void put(Buf *b, const void *p, int len) {
    int m = ALIGN8(len);
    while (b->n + m > b->cap) {
        b->cap = b->cap ? 2 * b->cap : 256;
        b->b = realloc(b->b, b->cap);
    }
    memcpy(b->b + b->n, p, len);
    memset(b->b + b->n + len, 0, m - len);
    b->n += m;
}

/* The next live index of a collection from position *at, or NULL; admin.c's collector keeps it. */
Obj *nextIndex(Obj *coll, int *at) {
    while (*at < nindexes) {
        Obj *ix = indexes[(*at)++];
        if (!ix->dead && IX(ix)->coll == coll) return ix;
    }
    return NULL;
}

/* The live index of a collection on a path, or NULL. */
static Obj *indexOn(Obj *coll, const Query *path) {
    Obj *ix;
    for (int at = 0; (ix = nextIndex(coll, &at));)
        if (!strcmp(IXTYPE(ix), path->type) && !strcmp(IXPATH(ix), path->text)) return ix;
    return NULL;
}

/* Destroys the indexes of a collection, as it is destroyed. */
static void dropIndexes(Obj *coll) {
    Obj *ix;
    for (int at = 0; (ix = nextIndex(coll, &at));)
        destroyObj(ix);
}

/*
 * The key of an element under a path into v, a reference in its local form in buf; 0 after an
 * error (an element whose class has no such path).
 */
static int keyOf(JNIEnv *env, jobject rv, int db, const char *path, const unsigned char *r,
                 Val *v, unsigned char *buf) {
    Obj *o = objOf(env, r);
    if (!o || !eval(env, rv, path, db, o, NULL, 0, v)) return 0;
    if (v->kind != V_REF || isNull(v->s)) return 1;
    memcpy(buf, v->s, 24);
    v->s = buf;
    return localRef(env, buf);
}

static void putKey(Buf *b, const Entry *en, Val v) {
    Key k = { *en, v.kind, v.kind == V_STR ? v.len : v.kind == V_REF ? 24 : 0, v.i };
    put(b, &k, sizeof k);
    if (k.len) put(b, v.s, k.len);
}

static Val keyVal(const Key *k) {
    Val v = { k->kind, k->i, (const unsigned char *)(k + 1), k->len };
    return v;
}

/* Whether the keys from k to end hold one equal to v, but for one of the element leaving. */
static int hasKey(const Key *k, const Key *end, Val v, const unsigned char *leaving) {
    for (; k < end; k = NEXTKEY(k)) {
        if (leaving && !memcmp(k->entry.ref, leaving, 20)) leaving = NULL;
        else if (v.kind != V_NONE && k->kind == v.kind && !order(keyVal(k), v)) return 1;
    }
    return 0;
}

/*
 * Whether the indexes of o admit the element r, in place of the element leaving (or NULL): 1, or
 * -1 after answering an error: a key that a unique index holds already, or an element the path of
 * an index can't be read on.
 */
static int keysAdmit(JNIEnv *env, jobject rv, Obj *o, const unsigned char *r,
                     const unsigned char *leaving) {
    Obj *ix;
    for (int at = 0; (ix = nextIndex(o, &at));) {
        Val v;
        unsigned char buf[24];
        if (!keyOf(env, rv, IX(ix)->db, IXPATH(ix), r, &v, buf)) return -1;
        if (IX(ix)->switches & S_UNIQUE && hasKey(KEYS(ix), KEYEND(ix), v, leaving)) {
            retError(env, rv, "err_index_duplicate_key", "An index of the collection has that key");
            return -1;
        }
    }
    return 1;
}

/* Drops the key of the entry drop and adds one for the entry add (either may be NULL). */
static void keepIndexes(JNIEnv *env, Obj *o, const Entry *drop, const Entry *add) {
    Obj *ix;
    for (int at = 0; (ix = nextIndex(o, &at));) {
        const Entry *d = drop;
        Buf b = { 0 };
        Val v;
        unsigned char buf[24];
        put(&b, ix->img, (unsigned char *)KEYS(ix) - ix->img);
        for (Key *k = KEYS(ix); k < KEYEND(ix); k = NEXTKEY(k)) {
            if (d && k->entry.key == d->key && !memcmp(k->entry.ref, d->ref, 20)) d = NULL;
            else put(&b, k, (unsigned char *)NEXTKEY(k) - (unsigned char *)k);
        }
        if (add && keyOf(env, NULL, IX(ix)->db, IXPATH(ix), add->ref, &v, buf)) putKey(&b, add, v);
        setImage(ix, b.b, b.n);
    }
}

/* The path a reference names: its database, element type and text; NULL after a throw. */
static Query *pathOf(JNIEnv *env, jbyteArray a) {
    unsigned char r[24];
    (*env)->GetByteArrayRegion(env, a, 0, 24, (jbyte *)r);
    Obj *p = objOf(env, r);
    return p ? (Query *)p->img : NULL;
}

/*
 * Makes an index of a collection on a path in the cluster given, with the key of each entry; it
 * takes the place of an index the collection had on that path. A unique index refuses a
 * collection whose elements share a key.
 */
JNIEXPORT void COLL(CollPeer, osCollAddIndex)(JNIEnv *env, jclass c, jobject rv, jbyteArray path,
        jint switches, jint db, jint seg, jint cl) {
    Obj *o = self(env, rv), *old, *ix;
    Query *p = o ? pathOf(env, path) : NULL;
    if (!p) return;
    IndexHead h = { o, p->db, switches, strlen(p->type), strlen(p->text) };
    Buf b = { 0 };
    put(&b, &h, sizeof h);
    char *names = malloc(h.typeLen + h.pathLen + 2);
    memcpy(names, p->type, h.typeLen + 1);
    memcpy(names + h.typeLen + 1, p->text, h.pathLen + 1);
    put(&b, names, h.typeLen + h.pathLen + 2);
    free(names);
    int keys = b.n;
    for (int i = 0; i < SIZE(o); i++) {
        Val v;
        unsigned char buf[24];
        if (!keyOf(env, rv, p->db, p->text, ENTRIES(o)[i].ref, &v, buf)) goto out;
        if (switches & S_UNIQUE && hasKey((Key *)(b.b + keys), (Key *)(b.b + b.n), v, NULL)) {
            retError(env, rv, "err_index_duplicate_key", "Two elements share a key of the index");
            goto out;
        }
        putKey(&b, &ENTRIES(o)[i], v);
    }
    old = indexOn(o, p);
    unsigned char r[24];
    if ((ix = newServerObj(env, db, seg, cl, "os_index", b.b, b.n, r))) {
        if (old) destroyObj(old);
        GROW(indexes, nindexes, capindexes);
        indexes[nindexes++] = ix;
        ret(env, rv, R_VOID);
    }
out:
    free(b.b);
}

JNIEXPORT void COLL(CollPeer, osCollDropIndex)(JNIEnv *env, jclass c, jobject rv,
        jbyteArray path) {
    Obj *o = self(env, rv), *ix;
    Query *p = o ? pathOf(env, path) : NULL;
    if (!p) return;
    if ((ix = indexOn(o, p))) destroyObj(ix);
    ret(env, rv, R_VOID);
}

/* Whether the collection has an index on a path with every switch asked for. */
JNIEXPORT void COLL(CollPeer, osCollHasIndex)(JNIEnv *env, jclass c, jobject rv, jbyteArray path,
        jint switches) {
    Obj *o = self(env, rv), *ix;
    Query *p = o ? pathOf(env, path) : NULL;
    if (p) retBoolean(env, rv, (ix = indexOn(o, p)) && (IX(ix)->switches & switches) == switches);
}

/*
 * The kinds of index the collection has, as CollPeer reads them: 2 any, 4 one whose path has more
 * than one step, 8 a unique one of one step, 16 a unique one of more steps.
 */
JNIEXPORT void COLL(CollPeer, osCollHasIndexes)(JNIEnv *env, jclass c, jobject rv) {
    Obj *o = self(env, rv), *ix;
    int flags = 0;
    if (!o) return;
    for (int at = 0; (ix = nextIndex(o, &at));) {
        int steps = strstr(IXPATH(ix), "->") != NULL;
        flags |= 2 | (steps ? 4 : 0) | (IX(ix)->switches & S_UNIQUE ? (steps ? 16 : 8) : 0);
    }
    retInt(env, rv, flags);
}

JNIEXPORT void COLL(CollPeer, osCollSetRecordIndexUse)(JNIEnv *env, jclass c, jobject rv,
        jboolean on) {
    recordUse = on;
    ret(env, rv, R_VOID);
}

JNIEXPORT void COLL(CollPeer, osCollGetIndexUseCount)(JNIEnv *env, jclass c, jobject rv) {
    retInt(env, rv, uses);
}

JNIEXPORT void COLL(CollPeer, osCollClearIndexUseHistory)(JNIEnv *env, jclass c, jobject rv) {
    uses = 0;
    ret(env, rv, R_VOID);
}

/* ---------------------------------------------------------------- queries */

/*
 * What a query is run with, and the comparison of its conjunction that an index serves when one
 * is found: the index, the operator with the path on its left, and the value (a copy of its text,
 * a reference in its local form).
 */
typedef struct {
    JNIEnv *env; jobject rv; Obj *coll; int db; const char *type; const Vars *vars;
    Obj *ix; const char *op; Val v; char *value; unsigned char ref[24];
} Plan;

static void trim(const char **p, const char **end) {
    while (*p < *end && isspace((unsigned char)**p)) (*p)++;
    while (*end > *p && isspace((unsigned char)(*end)[-1])) (*end)--;
}

/* The position after the parenthesis or string that opens at p, or after p's character. */
static const char *skip(const char *p, const char *end) {
    if (*p == '"') {
        const char *q = memchr(p + 1, '"', end - p - 1);
        return q ? q + 1 : end;
    }
    if (*p != '(') return p + 1;
    for (int depth = 0; p < end; p++) {
        if (*p == '"') p = skip(p, end) - 1;
        else if ((depth += (*p == '(') - (*p == ')')) == 0) return p + 1;
    }
    return end;
}

/* The comparison operator at p, or NULL. */
static const char *opAt(const char *p) {
    static const char *const ops[] = { "==", "!=", "<=", ">=", "<", ">" };
    for (int i = 0; i < 6; i++)
        if (!strncmp(p, ops[i], strlen(ops[i]))) return ops[i];
    return NULL;
}

static const char *flip(const char *op) {
    return op[0] == '<' ? (op[1] ? ">=" : ">") : op[0] == '>' ? (op[1] ? "<=" : "<") : op;
}

/*
 * Whether an index of the collection serves the comparison a op b: one on the element type whose
 * path is a or b, when the other is a constant or a free variable, and which is ordered unless op
 * is ==. Then reads the value: 1 if it is known, 0 if not, -1 after an error.
 */
static int serve(Plan *pl, const char *a, const char *ae, const char *op, const char *b,
                 const char *be) {
    Obj *ix;
    trim(&a, &ae);
    trim(&b, &be);
    for (int at = 0; (ix = nextIndex(pl->coll, &at));) {
        int len = IX(ix)->pathLen, left = ae - a == len && !strncmp(a, IXPATH(ix), len);
        int right = be - b == len && !strncmp(b, IXPATH(ix), len);
        const char *v = left ? b : a, *ve = left ? be : ae;
        if (strcmp(IXTYPE(ix), pl->type) || !(left || right) || v == ve
            || isalpha((unsigned char)*v) || *v == '_' || *v == '$'
            || (!(IX(ix)->switches & S_ORDERED) && strcmp(op, "==")))
            continue;
        pl->ix = ix;
        pl->op = left ? op : flip(op);
        free(pl->value);
        pl->value = strndup(v, ve - v);
        if (!eval(pl->env, pl->rv, pl->value, pl->db, NULL, pl->vars, 0, &pl->v)) return -1;
        if (pl->v.kind == V_REF && !isNull(pl->v.s)) {
            memcpy(pl->ref, pl->v.s, 24);
            pl->v.s = pl->ref;
            if (!localRef(pl->env, pl->ref)) return -1;
        }
        return pl->v.kind != V_NONE;
    }
    return 0;
}

/* Whether an index serves a comparison p..end, "a op b" or "strcmp(a,b) op 0". */
static int comparison(Plan *pl, const char *p, const char *end) {
    const char *q = p, *op = NULL;
    if (!strncmp(p, "strcmp(", 7)) {
        const char *close = skip(p + 6, end), *z;
        for (q = p + 7; q < close - 1 && *q != ',';)
            q = *q == '"' || *q == '(' ? skip(q, close) : q + 1;
        if (q >= close - 1 || !(op = opAt(close))) return 0;
        z = close + strlen(op);
        trim(&z, &end);
        return end - z == 1 && *z == '0' ? serve(pl, p + 7, q, op, q + 1, close - 1) : 0;
    }
    while (q < end && !(op = opAt(q)))
        q = *q == '"' || *q == '(' ? skip(q, end) : q + (strncmp(q, "->", 2) ? 1 : 2);
    return op ? serve(pl, p, q, op, q + strlen(op), end) : 0;
}

/*
 * Looks in the conjunction p..end (with no || at its top) for a comparison that an index serves:
 * 1 if one is found, 0 if not, -1 after an error.
 */
static int plan(Plan *pl, const char *p, const char *end) {
    trim(&p, &end);
    if (p < end && *p == '(' && skip(p, end) == end) return plan(pl, p + 1, end - 1);
    for (const char *q = p; q < end; q = *q == '"' || *q == '(' ? skip(q, end) : q + 1)
        if (!strncmp(q, "||", 2)) return 0;
    for (const char *q = p, *from = p;;) {
        if (q < end && strncmp(q, "&&", 2)) {
            q = *q == '"' || *q == '(' ? skip(q, end) : q + 1;
            continue;
        }
        int k = from == p && q >= end ? comparison(pl, p, end) : plan(pl, from, q);
        if (k || q >= end) return k;
        from = q += 2;
    }
}

/*
 * The entries of the collection that a query tests, into *out: those whose keys match the
 * comparison an index serves (a use of the index), or all. Their number, or -1 after an error.
 */
static int candidates(Plan *pl, const char *text, Entry **out) {
    int k = plan(pl, text, text + strlen(text)), n = 0;
    *out = malloc((SIZE(pl->coll) + 1) * sizeof **out);
    if (k == 0) memcpy(*out, ENTRIES(pl->coll), (n = SIZE(pl->coll)) * sizeof **out);
    if (k > 0) {
        uses += recordUse;
        for (Key *key = KEYS(pl->ix); key < KEYEND(pl->ix); key = NEXTKEY(key))
            if (key->kind == pl->v.kind && holdsFor(order(keyVal(key), pl->v), pl->op))
                (*out)[n++] = key->entry;
    }
    free(pl->value);
    return k < 0 ? -1 : n;
}

enum { Q_SET, Q_BAG, Q_EXISTS, Q_PICK };

/*
 * Runs a query on the entries of coll: answers a new transient set of the elements for which it
 * holds (Q_SET; an element found under two keys of a dictionary is in it once), a bag of them,
 * an element as often as its entries match (Q_BAG), whether one matches (Q_EXISTS), or one that
 * does (Q_PICK; err_coll_empty when none does).
 */
static void query(JNIEnv *env, jobject rv, Obj *coll, int db, const char *type, const char *text,
                  const Vars *vars, int how) {
    if (!compiles(env, rv, db, type, text)) return;
    Plan pl = { env, rv, coll, db, type, vars };
    Entry *found;
    int n = candidates(&pl, text, &found), i = 0, m = 0, k = 0;
    for (; i < n; i++) {
        Obj *o = objOf(env, found[i].ref);
        if ((k = o ? holds(env, rv, text, db, o, vars) : -1) < 0 || (k && how >= Q_EXISTS)) break;
        int j = 0;
        while (k && how == Q_SET && j < m && memcmp(found[j].ref, found[i].ref, 20)) j++;
        if (k && (how == Q_BAG || j == m)) found[m++] = found[i];
    }
    if (n < 0 || k < 0) ;   /* the error is answered */
    else if (how == Q_EXISTS) retBoolean(env, rv, i < n);
    else if (how == Q_PICK && i < n) retRef(env, rv, found[i].ref);
    else if (how == Q_PICK) retError(env, rv, "err_coll_empty", "No element matches the query");
    else {
        Header *h = malloc(sizeof *h + m * sizeof *found);
        *h = (Header){ how == Q_BAG ? B_DUPLICATES : 0, m };
        memcpy(h + 1, found, m * sizeof *found);
        newTransient(env, rv, "os_collection", h, sizeof *h + m * sizeof *found);
        free(h);
    }
    free(found);
}

/* Runs a query given by its element type and text on the collection a call is made on. */
static void stringQuery(JNIEnv *env, jobject rv, jstring type, jstring text, int how) {
    unsigned char r[24];
    Obj *o = selfRef(env, rv, r);
    if (!o) return;
    char *t = jstr(env, type), *q = jstr(env, text);
    query(env, rv, o, get32(r + 12), t, q, NULL, how);
    free(t);
    free(q);
}

JNIEXPORT void COLL(CollPeer, osCollQuery)(JNIEnv *env, jclass c, jobject rv, jstring type,
        jstring text) {
    stringQuery(env, rv, type, text, Q_SET);
}

JNIEXPORT void COLL(CollPeer, osCollQueryDuplicates)(JNIEnv *env, jclass c, jobject rv,
        jstring type, jstring text, jboolean removeDups) {
    stringQuery(env, rv, type, text, removeDups ? Q_SET : Q_BAG);
}

JNIEXPORT void COLL(CollPeer, osCollExists)(JNIEnv *env, jclass c, jobject rv, jstring type,
        jstring text) {
    stringQuery(env, rv, type, text, Q_EXISTS);
}

JNIEXPORT void COLL(CollPeer, osCollQueryPick)(JNIEnv *env, jclass c, jobject rv, jstring type,
        jstring text) {
    stringQuery(env, rv, type, text, Q_PICK);
}

/* Runs a bound query, its query's text with the bindings it took, on the collection. */
static void boundQuery(JNIEnv *env, jobject rv, jbyteArray bound, int how) {
    unsigned char r[24];
    Obj *o = self(env, rv), *bq, *q;
    if (!o) return;
    (*env)->GetByteArrayRegion(env, bound, 0, 24, (jbyte *)r);
    if (!(bq = objOf(env, r)) || !(q = objOf(env, bq->img))) return;
    Vars vars = { bq->img + 24, bq->len - 24 };
    Query *qy = (Query *)q->img;
    query(env, rv, o, qy->db, qy->type, qy->text, &vars, how);
}

JNIEXPORT void COLL(CollPeer, osCollBqQuery)(JNIEnv *env, jclass c, jobject rv, jbyteArray bound,
        jboolean removeDups) {
    boundQuery(env, rv, bound, removeDups ? Q_SET : Q_BAG);
}

JNIEXPORT void COLL(CollPeer, osCollBqExists)(JNIEnv *env, jclass c, jobject rv,
        jbyteArray bound) {
    boundQuery(env, rv, bound, Q_EXISTS);
}

JNIEXPORT void COLL(CollPeer, osCollBqQueryPick)(JNIEnv *env, jclass c, jobject rv,
        jbyteArray bound) {
    boundQuery(env, rv, bound, Q_PICK);
}

/* ---------------------------------------------------------------- queries, paths, bindings */

/* Makes a query or a path: the element type's database, the element type and the C++ text. */
static void newQuery(JNIEnv *env, jobject rv, const char *kind, jstring type, jstring text,
                     int db) {
    Query q = { db, jstr(env, type), jstr(env, text) };
    if (compiles(env, rv, db, q.type, q.text)) {
        newTransient(env, rv, kind, &q, sizeof q);
        return;
    }
    free(q.type);
    free(q.text);
}

JNIEXPORT void COLL(QueryPeer, osQueryCreate)(JNIEnv *env, jclass c, jobject rv, jstring type,
        jstring text, jint db, jint options) {
    newQuery(env, rv, "os_coll_query", type, text, db);
}

JNIEXPORT void COLL(PathPeer, osPathCreate)(JNIEnv *env, jclass c, jobject rv, jstring type,
        jstring path, jint db) {
    newQuery(env, rv, "os_index_path", type, path, db);
}

JNIEXPORT void COLL(QueryPeer, osQueryDestroy)(JNIEnv *env, jclass c, jobject rv) {
    destroy(env, rv);
}

JNIEXPORT void COLL(PathPeer, osPathDestroy)(JNIEnv *env, jclass c, jobject rv) {
    destroy(env, rv);
}

JNIEXPORT void COLL(ListHolderPeer, osListHolderCreate)(JNIEnv *env, jclass c, jobject rv) {
    newTransient(env, rv, "os_list_holder", NULL, 0);
}

JNIEXPORT void COLL(ListHolderPeer, osListHolderDestroy)(JNIEnv *env, jclass c, jobject rv) {
    destroy(env, rv);
}

/*
 * Binds a name to a value of a kind (an int or long i, a string's bytes or a reference), in
 * place of a value bound to it before.
 */
static void bind(JNIEnv *env, jobject rv, jstring name, int kind, long long i,
                 const void *bytes, int len) {
    Obj *o = self(env, rv);
    if (!o) return;
    char *n = jstr(env, name);
    Binding b = { 0, kind, strlen(n), kind == B_STR ? len : 0, i };
    if (kind == B_REF) memcpy(b.ref, bytes, 24);
    b.size = ALIGN8(sizeof b + b.nameLen + 1 + b.len);
    unsigned char *rec = calloc(1, b.size);
    memcpy(rec, &b, sizeof b);
    memcpy(rec + sizeof b, n, b.nameLen);
    if (b.len) memcpy(rec + sizeof b + b.nameLen + 1, bytes, b.len);
    Buf img = { 0 };
    for (const Binding *x = (const Binding *)o->img; (unsigned char *)x < o->img + o->len;
         x = BNEXT(x))
        if (x->nameLen != b.nameLen || strncmp(BNAME(x), n, b.nameLen)) put(&img, x, x->size);
    put(&img, rec, b.size);
    setImage(o, img.b, img.n);
    free(rec);
    free(n);
    ret(env, rv, R_VOID);
}

JNIEXPORT void COLL(ListHolderPeer, osListHolderBindInt)(JNIEnv *env, jclass c, jobject rv,
        jstring name, jint value) {
    bind(env, rv, name, B_INT, value, NULL, 0);
}

JNIEXPORT void COLL(ListHolderPeer, osListHolderBindLong)(JNIEnv *env, jclass c, jobject rv,
        jstring name, jint high, jint low) {
    bind(env, rv, name, B_LONG, (long long)high << 32 | (unsigned)low, NULL, 0);
}

JNIEXPORT void COLL(ListHolderPeer, osListHolderBindString)(JNIEnv *env, jclass c, jobject rv,
        jstring name, jstring value) {
    if (!value) {
        bind(env, rv, name, B_NULL, 0, NULL, 0);
        return;
    }
    const char *s = (*env)->GetStringUTFChars(env, value, NULL);
    bind(env, rv, name, B_STR, 0, s, strlen(s));
    (*env)->ReleaseStringUTFChars(env, value, s);
}

/* Binds a name to a persistent object, or to null. */
JNIEXPORT void COLL(ListHolderPeer, osListHolderBindObject)(JNIEnv *env, jclass c, jobject rv,
        jstring name, jbyteArray ref) {
    unsigned char r[24];
    (*env)->GetByteArrayRegion(env, ref, 0, 24, (jbyte *)r);
    if (isNull(r)) bind(env, rv, name, B_NULL, 0, NULL, 0);
    else if (objOf(env, r) && localRef(env, r)) bind(env, rv, name, B_REF, 0, r, 24);
}

/* The image of a bound query: its query's reference and the bindings its holder has now. */
static unsigned char *boundImage(JNIEnv *env, const unsigned char *query, jbyteArray holder,
                                 int *len) {
    unsigned char r[24];
    (*env)->GetByteArrayRegion(env, holder, 0, 24, (jbyte *)r);
    Obj *h = objOf(env, r);
    if (!h || !objOf(env, query)) return NULL;
    unsigned char *img = malloc(24 + h->len);
    memcpy(img, query, 24);
    if (h->len) memcpy(img + 24, h->img, h->len);
    *len = 24 + h->len;
    return img;
}

JNIEXPORT void COLL(BoundQueryPeer, osBoundQueryCreate)(JNIEnv *env, jclass c, jobject rv,
        jbyteArray query, jbyteArray holder) {
    unsigned char q[24];
    int len;
    (*env)->GetByteArrayRegion(env, query, 0, 24, (jbyte *)q);
    unsigned char *img = boundImage(env, q, holder, &len);
    if (img) newTransient(env, rv, "os_bound_query", img, len);
    free(img);
}

/* Takes the bindings its holder has now. */
JNIEXPORT void COLL(BoundQueryPeer, osBoundQueryBind)(JNIEnv *env, jclass c, jobject rv,
        jbyteArray holder) {
    int len;
    Obj *o = self(env, rv);
    unsigned char *img = o ? boundImage(env, o->img, holder, &len) : NULL;
    if (!img) return;
    setImage(o, img, len);
    ret(env, rv, R_VOID);
}

JNIEXPORT void COLL(BoundQueryPeer, osBoundQueryDestroy)(JNIEnv *env, jclass c, jobject rv) {
    destroy(env, rv);
}
