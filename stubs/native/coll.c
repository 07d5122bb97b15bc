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
 * QueryTranslate writes.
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

/*
 * The one path by which a collection's entries change: at position i, the entry there goes when
 * drop is 1 and add comes in when not NULL (both: a replacement). The image is replaced whole, so
 * an abort undoes the change.
 */
static void change(Obj *o, int i, int drop, const Entry *add) {
    int n = SIZE(o), m = n - drop + (add != NULL);
    unsigned char *img = malloc(sizeof(Header) + (m > 0 ? m : 1) * sizeof(Entry));
    Entry *e = (Entry *)(img + sizeof(Header));
    memcpy(img, o->img, sizeof(Header) + i * sizeof *e);
    if (add) e[i] = *add;
    memcpy(e + i + (add != NULL), ENTRIES(o) + i + drop, (n - i - drop) * sizeof *e);
    setImage(o, img, sizeof(Header) + m * sizeof *e);
    if (drop != (add != NULL)) moveCursors(o, i, drop ? -1 : 1);
}

static void removeAt(Obj *o, int i) {
    change(o, i, 1, NULL);
}

/*
 * Whether an element may come in under a key: 1 if so, 0 if the collection keeps no duplicates
 * and holds it already, or -1 after answering an error: a null, or that duplicate when the
 * collection signals duplicates and quiet is 0.
 */
static int admits(JNIEnv *env, jobject rv, Obj *o, int key, const unsigned char *r, int quiet) {
    if (isNull(r)) {
        retError(env, rv, "err_coll_nulls", "A null element can't be inserted into a collection");
        return -1;
    }
    if (HEADER(o)->behavior & B_DUPLICATES || find(o, &key, r) < 0) return 1;
    if (quiet || !(HEADER(o)->behavior & B_SIGNAL_DUPLICATES)) return 0;
    retError(env, rv, "err_coll_duplicates", "The collection holds that element already");
    return -1;
}

/* Inserts an element under a key at position i (-1: at the end) if the collection admits it. */
static void insert(JNIEnv *env, jobject rv, Obj *o, int i, int key, jbyteArray elem) {
    unsigned char r[24];
    int k;
    if (!o || !element(env, elem, r) || (k = admits(env, rv, o, key, r, 0)) < 0) return;
    Entry e = { key };
    memcpy(e.ref, r, 24);
    if (k) change(o, i < 0 ? SIZE(o) : i, 0, &e);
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

/* No index can be added here, so there is none to report. */
JNIEXPORT void COLL(CollPeer, osCollHasIndexes)(JNIEnv *env, jclass c, jobject rv) {
    if (self(env, rv)) retInt(env, rv, 0);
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
    if (i >= 0) removeAt(o, i);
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

JNIEXPORT void COLL(CollPeer, osCollDestroy)(JNIEnv *env, jclass c, jobject rv) {
    destroy(env, rv);
}

JNIEXPORT void COLL(CollPeer, osCollClear)(JNIEnv *env, jclass c, jobject rv) {
    Obj *o = self(env, rv);
    if (!o) return;
    for (int i = SIZE(o) - 1; i >= 0; i--)
        removeAt(o, i);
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

/* Adds the entries of b to a, each that a admits, at its end. */
static void add(JNIEnv *env, jobject rv, Obj *a, Obj *b) {
    for (int i = 0, n = SIZE(b); i < n; i++) {
        Entry e = ENTRIES(b)[i];
        if (admits(env, rv, a, e.key, e.ref, 1) > 0) change(a, SIZE(a), 0, &e);
    }
}

JNIEXPORT void COLL(CollPeer, osCollUnionWith)(JNIEnv *env, jclass c, jobject rv,
        jbyteArray with) {
    Obj *a = self(env, rv), *b;
    if (!a || !(b = other(env, rv, with))) return;
    add(env, rv, a, b);
    ret(env, rv, R_VOID);
}

/* Keeps (keep 1) or removes (keep 0) the entries of a whose element b holds. */
static void retain(JNIEnv *env, jobject rv, jbyteArray with, int keep) {
    Obj *a = self(env, rv), *b;
    if (!a || !(b = other(env, rv, with))) return;
    for (int i = SIZE(a) - 1; i >= 0; i--)
        if ((find(b, NULL, ENTRIES(a)[i].ref) >= 0) != keep) removeAt(a, i);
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
            removeAt(a, i);
        add(env, rv, a, b);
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
    if (take) removeAt(o, i);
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
    if (memcmp(e.ref, r, 20) && (k = admits(env, rv, o, e.key, r, 0)) < 0) return;
    memcpy(e.ref, r, 24);
    if (k) change(o, i, 1, &e);
    else removeAt(o, i);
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
    if (i >= 0 && take) removeAt(o, i);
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
    if (i >= 0) removeAt(o, i);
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
    Header *h = malloc(coll->len);
    Entry *found = (Entry *)(h + 1);
    int n = 0;
    for (int i = 0; i < SIZE(coll); i++) {
        Entry *en = &ENTRIES(coll)[i];
        Obj *o = objOf(env, en->ref);
        int k = o ? holds(env, rv, text, db, o, holder) : -1, j = 0;
        if (k < 0) {
            free(h);
            return;
        }
        while (k > 0 && j < n && memcmp(found[j].ref, en->ref, 20)) j++;
        if (k > 0 && j == n) found[n++] = *en;
    }
    *h = (Header){ 0, n };
    newTransient(env, rv, "os_collection", h, sizeof *h + n * sizeof *found);
    free(h);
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
