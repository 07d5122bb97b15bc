/*
 * Stand-in for the database server and its native client library (osjisc), which no machine here
 * has. Through JNI it implements the natives of the server back end (com.zenvenix.imp.dbms.sp and
 * com.zenvenix.jcpp) that the jobs call, and keeps in this process's memory what the server would
 * keep: databases by path with their segments and clusters, each object's image by location
 * and the transaction that last changed it, roots, exported ids, affiliations, and the class
 * encodings with the type codes and mapping tables it hands out, and each client session's
 * settings and counters. An update transaction's changes are undone when it aborts, unless a
 * checkpoint committed them. It keeps nothing across processes, holds no locks (admin.c grants
 * them), does no recovery, and checks no licence.
 */
#include <limits.h>
#include <stdio.h>
#include "osjisc.h"

Db **dbs; int ndbs, capdbs;
Class *classes; int nclasses, capclasses;

/* ---------------------------------------------------------------- JNI helpers */

void throwj(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c) (*env)->ThrowNew(env, c, msg);
}

char *jstr(JNIEnv *env, jstring s) {
    const char *u = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(u);
    (*env)->ReleaseStringUTFChars(env, s, u);
    return r;
}

jintArray jints(JNIEnv *env, const int *v, int n) {
    jintArray a = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, a, 0, n, (const jint *)v);
    return a;
}

void put32(unsigned char *p, int v) {
    p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

/* The 24-byte reference: location, cluster, segment, database, type code, element count. */
void putRef(unsigned char *r, int db, int seg, int cl, int loc, const Obj *o) {
    put32(r, loc); put32(r + 4, cl); put32(r + 8, seg); put32(r + 12, db);
    put32(r + 16, o->type); put32(r + 20, o->count);
}

jbyteArray jref(JNIEnv *env, int db, int seg, int cl, int loc, const Obj *o) {
    unsigned char r[24];
    putRef(r, db, seg, cl, loc, o);
    jbyteArray a = (*env)->NewByteArray(env, 24);
    (*env)->SetByteArrayRegion(env, a, 0, 24, (jbyte *)r);
    return a;
}

/* ---------------------------------------------------------------- sessions and their counters */

/* What a session counts of the work the stand-in does for it, by client counter name. */
enum { N_CREATED, N_FETCHED, N_STORED, N_DESTROYED, N_EXPORTED, N_COMMITS, N_ABORTS, NCOUNTS };
static const char *countNames[NCOUNTS] = { "objects_created", "objects_fetched", "objects_stored",
    "objects_destroyed", "objects_exported", "transactions_committed", "transactions_aborted" };

/* A session of the client: its counters and settings. Its handle is its index + 1. */
typedef struct { int counts[NCOUNTS], autoOpenMode; jlong clusterSize; } Sess;
static Sess *sessions; static int nsessions, capsessions;
static __thread int joined;   /* the session the calling thread joined, 0 if none */

static void tally(int what) {
    if (joined) sessions[joined - 1].counts[what]++;
}

/* The handle that initializeInternal gave a sp.Server's session, and that session. */
static int handleOf(JNIEnv *env, jobject server) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, server),
                                    "nativeSessionPointer", "J");
    return (*env)->GetLongField(env, server, f);
}

static Sess *sessionOf(JNIEnv *env, jobject server) {
    return &sessions[handleOf(env, server) - 1];
}

/* ---------------------------------------------------------------- transactions and undo */

static Undo *undos; static int nundos, capundos;
int inTxn;
static int txnCount;

Undo *logUndo(int kind) {
    if (!inTxn) return NULL;
    GROW(undos, nundos, capundos);
    Undo *u = &undos[nundos++];
    memset(u, 0, sizeof *u);
    u->kind = kind;
    return u;
}

static Root *findRoot(Db *db, const char *name) {
    for (int i = 0; i < db->nroots; i++)
        if (!strcmp(db->roots[i].name, name)) return &db->roots[i];
    return NULL;
}

static void removeRoot(Db *db, Root *r) {
    free(r->name);
    *r = db->roots[--db->nroots];
}

/* Sets a root, or removes it when ref is NULL, logging the old value for an abort. */
static void setRoot(Db *db, const char *name, const unsigned char *ref) {
    Root *r = findRoot(db, name);
    Undo *u = logUndo(U_ROOT);
    if (u) {
        u->db = db; u->name = strdup(name); u->had = r != NULL;
        if (r) memcpy(u->ref, r->ref, 24);
    }
    if (!ref) {
        if (r) removeRoot(db, r);
        return;
    }
    if (!r) {
        GROW(db->roots, db->nroots, db->caproots);
        r = &db->roots[db->nroots++];
        r->name = strdup(name);
    }
    memcpy(r->ref, ref, 24);
}

/* Ends the transaction: an abort undoes its changes newest first, a commit keeps them. */
static void endTxn(int abort) {
    inTxn = 0;
    while (nundos > 0) {
        Undo *u = &undos[--nundos];
        switch (u->kind) {
        case U_IMAGE:
            if (abort) { free(u->obj->img); u->obj->img = u->img; u->obj->len = u->len; }
            else free(u->img);
            break;
        case U_NEWOBJ:
        case U_DESTROY:
            if (abort) u->obj->dead = u->kind == U_NEWOBJ;
            break;
        case U_ROOT:
            if (abort) setRoot(u->db, u->name, u->had ? u->ref : NULL);
            free(u->name);
            break;
        case U_NEWSEG:
            if (abort) u->db->nseg--;
            break;
        case U_NEWCLUSTER:
            if (abort) u->seg->n--;
            break;
        case U_EXPORT:
            if (abort) u->seg->nex--;
            break;
        case U_REF:
            if (abort) u->obj->refs[u->slot] = u->old;
            break;
        case U_DEFSEG:
            if (abort) u->db->defaultSegment = u->had;
            break;
        case U_DEFCL:
            if (abort) u->seg->defaultCluster = u->had;
            break;
        case U_DEADSEG:
            if (abort) u->seg->dead = 0;
            break;
        case U_DEADCL:
            if (abort) u->cl->dead = 0;
            break;
        case U_AFFIL:
            if (abort) u->db->naff = u->had;
            break;
        }
    }
}

/* ---------------------------------------------------------------- databases and objects */

static Db *findDbByPath(const char *path) {
    for (int i = 0; i < ndbs; i++)
        if (!dbs[i]->destroyed && !strcmp(dbs[i]->path, path)) return dbs[i];
    return NULL;
}

/* The database at a path; throws DatabaseNotFoundException when there is none. */
Db *namedDb(JNIEnv *env, jstring path) {
    char *p = path ? jstr(env, path) : NULL;
    Db *db = p ? findDbByPath(p) : NULL;
    if (!db) throwj(env, "com/zenvenix/DatabaseNotFoundException", p ? p : "no database named");
    free(p);
    return db;
}

/* The database of an id, open or not; throws DatabaseNotFoundException when none is there. */
Db *liveDb(JNIEnv *env, int id) {
    Db *db = id >= 1 && id <= ndbs ? dbs[id - 1] : NULL;
    if (!db || db->destroyed) {
        throwj(env, "com/zenvenix/DatabaseNotFoundException", "unknown database id");
        return NULL;
    }
    return db;
}

int dbId(Db *db) {
    for (int i = 0; i < ndbs; i++)
        if (dbs[i] == db) return i + 1;
    return -1;
}

/* The database of an id; throws DatabaseNotOpenException when it is closed. */
Db *openDb(JNIEnv *env, int id) {
    Db *db = id >= 1 && id <= ndbs ? dbs[id - 1] : NULL;
    if (!db || !db->open) {
        throwj(env, "com/zenvenix/DatabaseNotOpenException", db ? db->path : "unknown database");
        return NULL;
    }
    return db;
}

static Segment *newSegment(Db *db) {
    Segment *s = calloc(1, sizeof *s);
    s->cls = calloc(8, sizeof *s->cls);
    s->cap = 8;
    s->cls[s->n++] = calloc(1, sizeof(Cluster));
    GROW(db->segs, db->nseg, db->capseg);
    db->segs[db->nseg++] = s;
    Undo *u = logUndo(U_NEWSEG);
    if (u) u->db = db;
    return s;
}

Segment *findSegment(JNIEnv *env, int dbid, int seg) {
    Db *db = openDb(env, dbid);
    if (!db) return NULL;
    if (seg < 0 || seg >= db->nseg || db->segs[seg]->dead) {
        throwj(env, "com/zenvenix/SegmentNotFoundException", db->path);
        return NULL;
    }
    return db->segs[seg];
}

Cluster *findCluster(JNIEnv *env, int dbid, int seg, int cl) {
    Segment *s = findSegment(env, dbid, seg);
    if (!s) return NULL;
    if (cl < 0 || cl >= s->n || s->cls[cl]->dead) {
        throwj(env, "com/zenvenix/ClusterNotFoundException", dbs[dbid - 1]->path);
        return NULL;
    }
    return s->cls[cl];
}

/* The object at a location; cluster -4 names an exported object by its export id. */
Obj *findObj(JNIEnv *env, int dbid, int seg, int cl, int loc) {
    if (cl == -4) {
        Segment *s = findSegment(env, dbid, seg);
        if (!s) return NULL;
        if (loc < 1 || loc > s->nex) {
            throwj(env, "com/zenvenix/ObjectNotFoundException", "no object has that export id");
            return NULL;
        }
        cl = s->ex[loc - 1].cluster;
        loc = s->ex[loc - 1].loc;
    }
    Cluster *c = findCluster(env, dbid, seg, cl);
    if (!c) return NULL;
    int i = INDEX(loc);
    if (loc % 16 || i < 0 || i >= c->n || c->objs[i]->dead) {
        throwj(env, "com/zenvenix/ObjectNotFoundException", "no object at that location");
        return NULL;
    }
    return c->objs[i];
}

/* Replaces an object's image with img, which it takes over, logging the old one for an abort. */
void setImage(Obj *o, unsigned char *img, int len) {
    Undo *u = logUndo(U_IMAGE);
    if (u) { u->obj = o; u->img = o->img; u->len = o->len; }
    else free(o->img);
    o->img = img;
    o->len = len;
    o->changed = txnCount;
}

/* Marks an object destroyed, logged for an abort. */
void destroyObj(Obj *o) {
    o->dead = 1;
    o->changed = txnCount;
    Undo *u = logUndo(U_DESTROY);
    if (u) u->obj = o;
}

int newObj(Cluster *c, int type, int count, const jbyte *img, int len) {
    Obj *o = calloc(1, sizeof *o);
    o->type = type; o->count = count; o->len = len; o->changed = txnCount;
    if (len > 0) { o->img = malloc(len); memcpy(o->img, img, len); }
    GROW(c->objs, c->n, c->cap);
    c->objs[c->n++] = o;
    Undo *u = logUndo(U_NEWOBJ);
    if (u) u->obj = o;
    tally(N_CREATED);
    return LOC(c->n - 1);
}

/* ---------------------------------------------------------------- classes and mapping tables */

int classCode(const char *name) {
    for (int i = 0; i < nclasses; i++)
        if (!strcmp(classes[i].name, name)) return i + 200;
    return -1;
}

Class *classOf(JNIEnv *env, int code) {
    if (code < 200 || code >= 200 + nclasses) {
        throwj(env, "com/zenvenix/FatalInternalException", "unknown type code");
        return NULL;
    }
    return &classes[code - 200];
}

typedef struct { int *v, n, cap, off, refs; } Map;

static void push(Map *m, int x) {
    GROW(m->v, m->n, m->cap);
    m->v[m->n++] = x;
}

/*
 * Copies the table of a base class, or the references of an embedded class, in at the current
 * offset; an embedded class takes one entry in the field table.
 */
static void embed(Map *m, const char *name, int len, int base) {
    char buf[1024];
    snprintf(buf, sizeof buf, "%.*s", len, name);
    int code = classCode(buf), n;
    if (code < 0) return;   /* the C++ base of the peer classes has no fields */
    int *t = classMap(&classes[code - 200], m->refs, &n);
    if (!m->refs && !base) push(m, m->off);
    else for (int i = 1; i < n; i++)
        push(m, (t[i] & 0xC0000000) == 0xC0000000 ? t[i] : t[i] + m->off);
    m->off += t[0];
}

static void field(Map *m, char c, int count) {
    int size = strchr("TSOPW[U", c) ? 24 : strchr("LKfm", c) ? 4 : strchr("hn", c) ? 8
        : strchr("dl", c) ? 2 : 1;
    if (!m->refs) push(m, m->off);
    else if (strchr("LKTSOPW[", c)) {
        if (count > 1) push(m, 0xC0000000 | count);
        push(m, c == 'L' ? 0x40000000 | m->off : c == 'K' ? (int)(0x80000000 | m->off) : m->off);
    }
    m->off += size * (count > 0 ? count : 1);
}

/*
 * Walks a class encoding ("C<name>;{B<base>;M<field>;<type>...}"): base class fields first, then
 * one entry per member. The field table holds the instance size and each member's offset; the
 * reference table the size and the references' offsets, with array and lazy kinds in the top bits.
 */
int *classMap(Class *k, int refs, int *len) {
    int **cached = refs ? &k->refMap : &k->map, *cachedLen = refs ? &k->refMapLen : &k->mapLen;
    if (!*cached) {
        Map m = {0};
        m.refs = refs;
        push(&m, 0);
        const char *p = strchr(k->enc, '{') + 1, *end;
        if (*p == 'B') {
            const char *q = strchr(p, ';');
            if (strncmp(p + 1, "com.zenvenix.Persistent;", 24)) embed(&m, p + 1, q - p - 1, 1);
            p = q;
        }
        end = strchr(p, '}');
        for (;;) {
            const char *memb = strpbrk(p, "IM");
            if (!memb || memb >= end) break;
            p = strchr(memb, ';') + 1;
            char c = *p;
            if (c == 'E') {
                c = *++p;
                if (c == 'T') {
                    const char *q = strchr(p, ';');
                    embed(&m, p + 1, q - p - 1, 0);
                    p = q;
                    continue;
                }
                const char *q = strchr(p, ']');
                field(&m, q[1], atoi(p + 1));
                p = q;
            } else {
                field(&m, c, 0);
            }
            while (c == '[' || c == ']') c = *++p;
            if (c == 'T' || c == 'S' || c == 'U') p = strchr(p, ';');
        }
        m.v[0] = m.off;
        *cached = m.v;
        *cachedLen = m.n;
    }
    *len = *cachedLen;
    return *cached;
}

/* ---------------------------------------------------------------- sp.Server */

JNIEXPORT void NATIVE(Server, initializeInternal)(JNIEnv *env, jobject self, jstring user,
        jstring password, jstring app, jstring dbName, jint offlineDbId, jint offlineMode,
        jint baseDbId, jboolean useNative, jlong session, jboolean extended) {
    jclass c = (*env)->GetObjectClass(env, self);
    GROW(sessions, nsessions, capsessions);
    memset(&sessions[nsessions], 0, sizeof *sessions);
    sessions[nsessions].autoOpenMode = 7;
    sessions[nsessions].clusterSize = INT_MAX;   /* the stand-in's clusters have no size limit */
    (*env)->SetLongField(env, self, (*env)->GetFieldID(env, c, "nativeSessionPointer", "J"),
                         ++nsessions);
    /* The client reports the storage system it reaches: the stand-in, at the Java release. */
    jclass v = (*env)->FindClass(env, "com/zenvenix/imp/Version");
    jint release[3];
    const char *parts[3] = { "major", "minor", "maintenance" };
    for (int i = 0; i < 3; i++)
        release[i] = (*env)->GetStaticIntField(env, v,
                                               (*env)->GetStaticFieldID(env, v, parts[i], "I"));
    jmethodID info = (*env)->GetMethodID(env, c, "setStorageSystemInfo",
                                         "(Ljava/lang/String;III)V");
    (*env)->CallVoidMethod(env, self, info, (*env)->NewStringUTF(env, "in-memory stand-in server"),
                           release[0], release[1], release[2]);
}

JNIEXPORT void NATIVE(Server, joinInternal)(JNIEnv *env, jobject self, jlong session) {
    joined = session;
}

/* The calling thread leaves the server's session, if it is the one it joined. */
JNIEXPORT void NATIVE(Server, leaveInternal)(JNIEnv *env, jobject self) {
    if (joined == handleOf(env, self)) joined = 0;
}

JNIEXPORT void NATIVE(Server, shutdownInternal)(JNIEnv *env, jobject self, jlong session) {
    if (joined == session) joined = 0;
}

JNIEXPORT void NATIVE(Server, shutdownInternalSE)(JNIEnv *env, jobject self, jlong session) {
    if (joined == session) joined = 0;
}

/*
 * The session's counts as client counters. The seven steps of the server that Java names (export
 * scans, indirect ids, schema merges ...) are none the stand-in takes, so they stay 0.
 */
JNIEXPORT void NATIVE(Server, getCountersInternal)(JNIEnv *env, jobject self, jobject cr,
                                                   jboolean reset) {
    Sess *s = sessionOf(env, self);
    jclass c = (*env)->GetObjectClass(env, cr);
    jobjectArray names = (*env)->NewObjectArray(env, NCOUNTS,
                                                (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < NCOUNTS; i++)
        (*env)->SetObjectArrayElement(env, names, i, (*env)->NewStringUTF(env, countNames[i]));
    (*env)->SetObjectField(env, cr, (*env)->GetFieldID(env, c, "clientCounterNames",
                                                       "[Ljava/lang/String;"), names);
    (*env)->SetObjectField(env, cr, (*env)->GetFieldID(env, c, "clientCounterValues", "[I"),
                           jints(env, s->counts, NCOUNTS));
    if (reset) memset(s->counts, 0, sizeof s->counts);
}

/* The stand-in's page: the 4096 bytes that sp.Server's cache checks take a page to be. */
JNIEXPORT jint NATIVE(Server, getPageSizeInternal)(JNIEnv *env, jobject self) {
    return 4096;
}

JNIEXPORT jlong NATIVE(Server, getDefaultClusterSizeInternal)(JNIEnv *env, jobject self) {
    return sessionOf(env, self)->clusterSize;
}

JNIEXPORT void NATIVE(Server, setDefaultClusterSizeInternal)(JNIEnv *env, jobject self,
                                                             jlong size) {
    sessionOf(env, self)->clusterSize = size;
}

/* The mode in which a session opens a closed database that an object it reaches lies in. */
JNIEXPORT jint NATIVE(Server, getAutoOpenModeInternal)(JNIEnv *env, jobject self) {
    return sessionOf(env, self)->autoOpenMode;
}

JNIEXPORT void NATIVE(Server, setAutoOpenModeInternal)(JNIEnv *env, jobject self, jint mode) {
    sessionOf(env, self)->autoOpenMode = mode;
}

/* The type code of a class encoding, registered on first sight; takes over enc. */
int addClass(char *enc) {
    char *name = strndup(enc + 1, strchr(enc, ';') - enc - 1);
    int code = classCode(name);
    if (code >= 0) {
        free(enc); free(name);
        return code;
    }
    GROW(classes, nclasses, capclasses);
    memset(&classes[nclasses], 0, sizeof *classes);
    classes[nclasses].enc = enc;
    classes[nclasses].name = name;
    return 200 + nclasses++;
}

JNIEXPORT jint NATIVE(Server, addClassInternal)(JNIEnv *env, jobject self, jstring encoding) {
    return addClass(jstr(env, encoding));
}

JNIEXPORT jint NATIVE(Server, getAVTypeCodeInternal)(JNIEnv *env, jobject self, jint code) {
    return code;
}

JNIEXPORT jstring NATIVE(Server, getGTSClassNameInternal)(JNIEnv *env, jobject self, jint code) {
    Class *k = classOf(env, code);
    return k ? (*env)->NewStringUTF(env, k->name) : NULL;
}

JNIEXPORT jboolean NATIVE(Server, isEnumTypeInternal)(JNIEnv *env, jobject self, jint code) {
    Class *k = classOf(env, code);
    return k && k->enc[0] == 'U';
}

static jintArray mapOf(JNIEnv *env, jint code, int refs) {
    Class *k = classOf(env, code);
    int n;
    if (!k) return NULL;
    int *t = classMap(k, refs, &n);
    return jints(env, t, n);
}

JNIEXPORT jintArray NATIVE(Server, getMappingTableInternal)(JNIEnv *env, jobject self, jint code) {
    return mapOf(env, code, 0);
}

JNIEXPORT jintArray NATIVE(Server, getRefMappingTableInternal)(JNIEnv *env, jobject self,
                                                                jint code) {
    return mapOf(env, code, 1);
}

static void setIdAndMode(JNIEnv *env, jobject re, Db *db) {
    jclass c = (*env)->GetObjectClass(env, re);
    (*env)->CallVoidMethod(env, re, (*env)->GetMethodID(env, c, "set", "(II)V"), dbId(db),
                           db->mode);
    (*env)->CallVoidMethod(env, re, (*env)->GetMethodID(env, c, "setVersion", "(SS)V"),
                           db->major, db->minor);
}

JNIEXPORT jint NATIVE(Server, createDatabaseInternal)(JNIEnv *env, jobject self, jstring path,
        jint mode, jint pageSize, jint offlineDbId, jobject re) {
    char *p = jstr(env, path);
    if (findDbByPath(p)) {
        throwj(env, "com/zenvenix/DatabaseAlreadyExistsException", p);
        free(p);
        return 0;
    }
    Db *db = calloc(1, sizeof *db);
    jclass c = (*env)->GetObjectClass(env, re);
    db->path = p;
    db->open = 1;
    db->mode = 7;
    db->major = (*env)->GetShortField(env, re, (*env)->GetFieldID(env, c, "majorVersion", "S"));
    db->minor = (*env)->GetShortField(env, re, (*env)->GetFieldID(env, c, "minorVersion", "S"));
    GROW(dbs, ndbs, capdbs);
    dbs[ndbs++] = db;
    int saved = inTxn;
    inTxn = 0;   /* a created database stays, whatever the transaction does */
    newSegment(db);
    inTxn = saved;
    setIdAndMode(env, re, db);
    return ndbs;
}

/* Opens a database in a mode (8: as it is open, else for update); answers whether it was open. */
static jboolean openIn(Db *db, int mode) {
    jboolean already = db->open;
    if (!db->open || mode != 8) db->mode = mode == 8 ? 7 : mode;
    db->open = 1;
    return already;
}

JNIEXPORT jboolean NATIVE(Server, openDatabaseInternal)(JNIEnv *env, jobject self, jstring path,
        jint mode, jobject re) {
    Db *db = namedDb(env, path);
    if (!db) return 0;
    jboolean already = openIn(db, mode);
    setIdAndMode(env, re, db);
    return already;
}

JNIEXPORT jint NATIVE(Server, getDatabaseIdInternal)(JNIEnv *env, jobject self, jstring path) {
    Db *db = namedDb(env, path);
    return db ? dbId(db) : 0;
}

JNIEXPORT jstring NATIVE(Server, getPathnameInternal)(JNIEnv *env, jobject self, jint id) {
    if (id == -3) return (*env)->NewStringUTF(env, "transient database");   /* see coll.c */
    if (id < 1 || id > ndbs) {
        throwj(env, "com/zenvenix/DatabaseNotFoundException", "unknown database id");
        return NULL;
    }
    return (*env)->NewStringUTF(env, dbs[id - 1]->path);
}

JNIEXPORT jint NATIVE(Server, createEmptyObjectInternal)(JNIEnv *env, jclass cls, jint db,
        jint seg, jint cl, jboolean nativeDMA, jint avType, jint afType, jint length,
        jint reserved) {
    Cluster *c = findCluster(env, db, seg, cl);
    return c ? newObj(c, afType, length, NULL, 0) : 0;
}

JNIEXPORT jbyteArray NATIVE(Server, getExtRefInternal)(JNIEnv *env, jobject self, jint db,
        jint seg, jint cl, jint loc) {
    Obj *o = findObj(env, db, seg, cl, loc);
    if (!o) return NULL;
    if (cl == -4) {
        Export *e = &dbs[db - 1]->segs[seg]->ex[loc - 1];
        cl = e->cluster;
        loc = e->loc;
    }
    return jref(env, db, seg, cl, loc, o);
}

/*
 * Full lazy references. Java names each by the offset of its 4-byte slot in the owner's image;
 * the stand-in keeps the references themselves beside the image, slot by slot.
 */
static Ref *refSlot(JNIEnv *env, int db, int seg, int cl, int loc, int offset, int logged) {
    Obj *o = findObj(env, db, seg, cl, loc);
    if (!o) return NULL;
    int slot = offset / 4;
    if (slot >= o->nrefs) {
        o->refs = realloc(o->refs, (slot + 1) * sizeof *o->refs);
        memset(o->refs + o->nrefs, 0, (slot + 1 - o->nrefs) * sizeof *o->refs);
        o->nrefs = slot + 1;
    }
    Undo *u = logged ? logUndo(U_REF) : NULL;
    if (u) { u->obj = o; u->slot = slot; u->old = o->refs[slot]; }
    if (logged) o->changed = txnCount;
    return &o->refs[slot];
}

/* The local form of a reference: an exported one (cluster -4) names its object by export id. */
static Ref localForm(Ref r) {
    if (r.cl == -4 && r.db >= 1 && r.db <= ndbs && r.seg >= 0 && r.seg < dbs[r.db - 1]->nseg) {
        Segment *s = dbs[r.db - 1]->segs[r.seg];
        if (r.loc >= 1 && r.loc <= s->nex) {
            r.cl = s->ex[r.loc - 1].cluster;
            r.loc = s->ex[r.loc - 1].loc;
        }
    }
    return r;
}

JNIEXPORT void NATIVE(Server, getFullLazyReferenceInternal)(JNIEnv *env, jclass cls, jint db,
        jint seg, jint cl, jint loc, jint index, jboolean doResize, jboolean doThrow,
        jintArray results) {
    Ref *r = refSlot(env, db, seg, cl, loc, index, 0);
    if (r) (*env)->SetIntArrayRegion(env, results, 0, 6, (jint *)r);
}

JNIEXPORT void NATIVE(Server, setFullLazyReferenceInternal)(JNIEnv *env, jclass cls, jint db,
        jint seg, jint cl, jint loc, jint index, jint rdb, jint rseg, jint rcl, jint rloc,
        jint type, jint count) {
    Ref *r = refSlot(env, db, seg, cl, loc, index, 1);
    if (r) *r = (Ref){rdb, rseg, rcl, rloc, type, count};
}

JNIEXPORT void NATIVE(Server, copyFullLazyReferencesInternal)(JNIEnv *env, jclass cls, jint db,
        jint seg, jint cl, jint loc, jint index, jint ddb, jint dseg, jint dcl, jint dloc,
        jint dindex, jint n) {
    Ref *from = malloc(n * sizeof *from);
    for (int i = 0; i < n; i++) {
        Ref *r = refSlot(env, db, seg, cl, loc, index + 4 * i, 0);
        if (!r) { free(from); return; }
        from[i] = *r;
    }
    for (int i = 0; i < n; i++) {
        Ref *r = refSlot(env, ddb, dseg, dcl, dloc, dindex + 4 * i, 1);
        if (!r) break;
        *r = from[i];
    }
    free(from);
}

JNIEXPORT jboolean NATIVE(Server, compareFullLazyReferenceInternal)(JNIEnv *env, jclass cls,
        jint db, jint seg, jint cl, jint loc, jint index, jint rdb, jint rseg, jint rcl, jint rloc,
        jint type, jint count) {
    Ref *r = refSlot(env, db, seg, cl, loc, index, 0);
    if (!r) return 0;
    if (r->type == 0 || type == 0) return r->type == type;
    Ref a = localForm(*r), b = localForm((Ref){rdb, rseg, rcl, rloc, type, count});
    return a.db == b.db && a.seg == b.seg && a.cl == b.cl && a.loc == b.loc;
}

JNIEXPORT void NATIVE(Server, nullFullLazyReferencesInternal)(JNIEnv *env, jclass cls, jint db,
        jint seg, jint cl, jint loc, jint index, jint n) {
    for (int i = 0; i < n; i++) {
        Ref *r = refSlot(env, db, seg, cl, loc, index + 4 * i, 1);
        if (!r) return;
        memset(r, 0, sizeof *r);
    }
}

/* ---------------------------------------------------------------- sp.Transaction */

JNIEXPORT jint NATIVE(Transaction, serverBeginInternal)(JNIEnv *env, jobject self, jint type) {
    inTxn = 1;
    return ++txnCount;
}

JNIEXPORT void NATIVE(Transaction, serverCommitInternal)(JNIEnv *env, jobject self) {
    endTxn(0);
    tally(N_COMMITS);
}

JNIEXPORT void NATIVE(Transaction, serverAbortInternal)(JNIEnv *env, jobject self) {
    endTxn(1);
    tally(N_ABORTS);
}

/* ---------------------------------------------------------------- sp.Database */

JNIEXPORT void NATIVE(Database, closeInternal)(JNIEnv *env, jclass cls, jint id) {
    Db *db = openDb(env, id);
    if (db) db->open = 0;
}

JNIEXPORT jint NATIVE(Database, databaseOpenModeInternal)(JNIEnv *env, jclass cls, jint id) {
    Db *db = openDb(env, id);
    return db ? db->mode : 0;
}

JNIEXPORT jint NATIVE(Database, getDefaultSegmentIdInternal)(JNIEnv *env, jclass cls, jint id) {
    Db *db = openDb(env, id);
    return db ? db->defaultSegment : 0;
}

/*
 * Whether a segment is internal: the stand-in makes none. A segment that isn't there, or was
 * destroyed, throws SegmentNotFoundException.
 */
JNIEXPORT jboolean NATIVE(Database, checkSegmentInternal)(JNIEnv *env, jclass cls, jint id,
                                                          jint seg) {
    findSegment(env, id, seg);
    return 0;
}

JNIEXPORT jint NATIVE(Database, createNewSegmentInternal)(JNIEnv *env, jclass cls, jint id) {
    Db *db = openDb(env, id);
    if (!db) return 0;
    newSegment(db);
    return db->nseg - 1;
}

JNIEXPORT jbyteArray NATIVE(Database, getRootInternal)(JNIEnv *env, jclass cls, jint id,
                                                       jstring name) {
    Db *db = openDb(env, id);
    if (!db) return NULL;
    char *n = jstr(env, name);
    Root *r = findRoot(db, n);
    if (!r) {
        throwj(env, "com/zenvenix/DatabaseRootNotFoundException", n);
        free(n);
        return NULL;
    }
    free(n);
    jbyteArray a = (*env)->NewByteArray(env, 24);
    (*env)->SetByteArrayRegion(env, a, 0, 24, (jbyte *)r->ref);
    return a;
}

static void putRoot(JNIEnv *env, jint id, jstring name, jbyteArray ref) {
    Db *db = openDb(env, id);
    if (!db) return;
    char *n = jstr(env, name);
    unsigned char r[24];
    if (ref) (*env)->GetByteArrayRegion(env, ref, 0, 24, (jbyte *)r);
    setRoot(db, n, ref ? r : NULL);
    free(n);
}

JNIEXPORT void NATIVE(Database, createRootInternal)(JNIEnv *env, jclass cls, jint id,
                                                    jstring name, jbyteArray ref) {
    putRoot(env, id, name, ref);
}

/* Whether a database has a root of that name; throws DatabaseRootNotFoundException if not. */
static int hasRoot(JNIEnv *env, jint id, jstring name) {
    Db *db = openDb(env, id);
    if (!db) return 0;
    char *n = jstr(env, name);
    int found = findRoot(db, n) != NULL;
    if (!found) throwj(env, "com/zenvenix/DatabaseRootNotFoundException", n);
    free(n);
    return found;
}

JNIEXPORT void NATIVE(Database, setRootInternal)(JNIEnv *env, jclass cls, jint id, jstring name,
                                                 jbyteArray ref) {
    if (hasRoot(env, id, name)) putRoot(env, id, name, ref);
}

JNIEXPORT void NATIVE(Database, destroyRootInternal)(JNIEnv *env, jclass cls, jint id,
                                                     jstring name) {
    if (hasRoot(env, id, name)) putRoot(env, id, name, NULL);
}

/* The names of a database's roots, in a java.util.Vector. */
JNIEXPORT jobject NATIVE(Database, getRootsInternal)(JNIEnv *env, jclass cls, jint id) {
    Db *db = openDb(env, id);
    if (!db) return NULL;
    jclass v = (*env)->FindClass(env, "java/util/Vector");
    jobject names = (*env)->NewObject(env, v, (*env)->GetMethodID(env, v, "<init>", "()V"));
    jmethodID add = (*env)->GetMethodID(env, v, "addElement", "(Ljava/lang/Object;)V");
    for (int i = 0; i < db->nroots; i++) {
        jstring n = (*env)->NewStringUTF(env, db->roots[i].name);
        (*env)->CallVoidMethod(env, names, add, n);
        (*env)->DeleteLocalRef(env, n);
    }
    return names;
}

JNIEXPORT jint NATIVE(Database, exportObjectInternal)(JNIEnv *env, jclass cls, jint db, jint seg,
                                                      jint cl, jint loc) {
    if (!findObj(env, db, seg, cl, loc)) return 0;
    Segment *s = dbs[db - 1]->segs[seg];
    GROW(s->ex, s->nex, s->capex);
    s->ex[s->nex].cluster = cl;
    s->ex[s->nex].loc = loc;
    Undo *u = logUndo(U_EXPORT);
    if (u) u->seg = s;
    tally(N_EXPORTED);
    return ++s->nex;
}

JNIEXPORT void NATIVE(Database, destroyObjectInternal)(JNIEnv *env, jclass cls, jint db,
        jint seg, jint cl, jint loc) {
    Obj *o = findObj(env, db, seg, cl, loc);
    if (!o) return;
    destroyObj(o);
    tally(N_DESTROYED);
}

/* A database goes with its contents, and its path is free again. */
JNIEXPORT void NATIVE(Database, destroyInternal)(JNIEnv *env, jclass cls, jint id) {
    Db *db = liveDb(env, id);
    if (!db) return;
    db->destroyed = 1;
    db->open = 0;
}

/* Reopens a database by id; answers whether it was open. */
JNIEXPORT jboolean NATIVE(Database, openDatabaseByIdInternal)(JNIEnv *env, jclass cls, jint id,
                                                              jint mode) {
    Db *db = liveDb(env, id);
    return db ? openIn(db, mode) : 0;
}

JNIEXPORT jintArray NATIVE(Database, getSegmentsInternal)(JNIEnv *env, jclass cls, jint id) {
    Db *db = openDb(env, id);
    if (!db) return NULL;
    int *ids = malloc(db->nseg * sizeof *ids), n = 0;
    for (int i = 0; i < db->nseg; i++)
        if (!db->segs[i]->dead) ids[n++] = i;
    jintArray a = jints(env, ids, n);
    free(ids);
    return a;
}

/* Sizes are the bytes of the live objects' images; Java reads them as {high, low} words. */
static long long clusterBytes(Cluster *c) {
    long long n = 0;
    for (int i = 0; i < c->n; i++)
        if (!c->objs[i]->dead) n += c->objs[i]->len;
    return n;
}

static long long segmentBytes(Segment *s) {
    long long n = 0;
    for (int i = 0; i < s->n; i++)
        if (!s->cls[i]->dead) n += clusterBytes(s->cls[i]);
    return n;
}

static void putSize(JNIEnv *env, jintArray result, long long n) {
    jint words[2] = { (jint)(n >> 32), (jint)n };
    (*env)->SetIntArrayRegion(env, result, 0, 2, words);
}

JNIEXPORT void NATIVE(Database, getSizeInBytesInternal)(JNIEnv *env, jclass cls, jint id,
                                                        jintArray result) {
    Db *db = openDb(env, id);
    if (!db) return;
    long long n = 0;
    for (int i = 0; i < db->nseg; i++)
        if (!db->segs[i]->dead) n += segmentBytes(db->segs[i]);
    putSize(env, result, n);
}

JNIEXPORT void NATIVE(Database, setDefaultSegmentIdInternal)(JNIEnv *env, jclass cls, jint id,
                                                             jint seg) {
    if (!findSegment(env, id, seg)) return;
    Db *db = dbs[id - 1];
    Undo *u = logUndo(U_DEFSEG);
    if (u) { u->db = db; u->had = db->defaultSegment; }
    db->defaultSegment = seg;
}

static int affiliated(Db *db, int id) {
    for (int i = 0; i < db->naff; i++)
        if (db->aff[i] == id) return 1;
    return 0;
}

static void addAffiliate(Db *db, int id) {
    if (id == dbId(db) || affiliated(db, id)) return;
    GROW(db->aff, db->naff, db->capaff);
    db->aff[db->naff++] = id;
}

/* Affiliates a database with a target, and also with its affiliates if indirect ones are asked. */
JNIEXPORT void NATIVE(Database, affiliateInternal)(JNIEnv *env, jclass cls, jint id, jint target,
                                                   jboolean inclIndirect) {
    Db *db = openDb(env, id), *t = db ? liveDb(env, target) : NULL;
    if (!t) return;
    Undo *u = logUndo(U_AFFIL);
    if (u) { u->db = db; u->had = db->naff; }
    addAffiliate(db, target);
    for (int i = 0; inclIndirect && i < t->naff; i++)
        addAffiliate(db, t->aff[i]);
}

JNIEXPORT jintArray NATIVE(Database, getAffiliatedDatabasesInternal)(JNIEnv *env, jclass cls,
                                                                     jint id) {
    Db *db = openDb(env, id);
    if (!db) return NULL;
    int *ids = malloc((db->naff + 1) * sizeof *ids), n = 0;
    for (int i = 0; i < db->naff; i++)
        if (!dbs[db->aff[i] - 1]->destroyed) ids[n++] = db->aff[i];
    jintArray a = jints(env, ids, n);
    free(ids);
    return a;
}

/* The class registry serves every database: it is each one's schema. */
JNIEXPORT jobjectArray NATIVE(Database, serverGetSchemaClassesInternal)(JNIEnv *env, jclass cls,
                                                                        jint id) {
    if (!openDb(env, id)) return NULL;
    jobjectArray names = (*env)->NewObjectArray(env, nclasses,
                                                (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < nclasses; i++) {
        jstring n = (*env)->NewStringUTF(env, classes[i].name);
        (*env)->SetObjectArrayElement(env, names, i, n);
        (*env)->DeleteLocalRef(env, n);
    }
    return names;
}

JNIEXPORT jint NATIVE(Database, serverGetSchemaClassCountInternal)(JNIEnv *env, jclass cls,
                                                                   jint id) {
    return openDb(env, id) ? nclasses : 0;
}

/* The class registry serves every database, so installing types only checks that it holds them. */
JNIEXPORT void NATIVE(Database, serverInstallTypesInternal)(JNIEnv *env, jclass cls, jint id,
        jintArray types, jint ntypes, jintArray avTypes, jint navTypes) {
    if (!openDb(env, id)) return;
    jint *t = (*env)->GetIntArrayElements(env, types, NULL);
    for (int i = 0; i < ntypes && classOf(env, t[i]); i++)
        ;
    (*env)->ReleaseIntArrayElements(env, types, t, JNI_ABORT);
}

/* ---------------------------------------------------------------- sp.Segment */

JNIEXPORT jint NATIVE(Segment, getDefaultClusterIdInternal)(JNIEnv *env, jclass cls, jint db,
                                                            jint seg) {
    Segment *s = findSegment(env, db, seg);
    return s ? s->defaultCluster : 0;
}

JNIEXPORT jint NATIVE(Segment, createNewClusterInternal)(JNIEnv *env, jclass cls, jint db,
                                                         jint seg) {
    Segment *s = findSegment(env, db, seg);
    if (!s) return 0;
    GROW(s->cls, s->n, s->cap);
    s->cls[s->n++] = calloc(1, sizeof(Cluster));
    Undo *u = logUndo(U_NEWCLUSTER);
    if (u) u->seg = s;
    return s->n - 1;
}

JNIEXPORT jint NATIVE(Segment, getExportedObjectIdInternal)(JNIEnv *env, jclass cls, jint db,
        jint seg, jint cl, jint loc) {
    Segment *s = findSegment(env, db, seg);
    if (s) for (int i = 0; i < s->nex; i++)
        if (s->ex[i].cluster == cl && s->ex[i].loc == loc) return i + 1;
    return -1;
}

JNIEXPORT void NATIVE(Segment, getExportedObjectLocationInternal)(JNIEnv *env, jclass cls,
        jint db, jint seg, jint exportId, jintArray result) {
    if (!findObj(env, db, seg, -4, exportId)) return;
    (*env)->SetIntArrayRegion(env, result, 0, 2, (jint *)&dbs[db - 1]->segs[seg]->ex[exportId - 1]);
}

JNIEXPORT void NATIVE(Segment, checkClusterInternal)(JNIEnv *env, jclass cls, jint db, jint seg,
                                                    jint cl) {
    findCluster(env, db, seg, cl);
}

JNIEXPORT jboolean NATIVE(Segment, clusterExistsInternal)(JNIEnv *env, jclass cls, jint db,
                                                          jint seg, jint cl) {
    Segment *s = findSegment(env, db, seg);
    return s && cl >= 0 && cl < s->n && !s->cls[cl]->dead;
}

JNIEXPORT jintArray NATIVE(Segment, getClustersInternal)(JNIEnv *env, jclass cls, jint db,
                                                         jint seg) {
    Segment *s = findSegment(env, db, seg);
    if (!s) return NULL;
    int *ids = malloc(s->n * sizeof *ids), n = 0;
    for (int i = 0; i < s->n; i++)
        if (!s->cls[i]->dead) ids[n++] = i;
    jintArray a = jints(env, ids, n);
    free(ids);
    return a;
}

JNIEXPORT void NATIVE(Segment, segmentSizeInternal)(JNIEnv *env, jclass cls, jint db, jint seg,
                                                   jintArray result) {
    Segment *s = findSegment(env, db, seg);
    if (s) putSize(env, result, segmentBytes(s));
}

JNIEXPORT void NATIVE(Segment, setDefaultClusterIdInternal)(JNIEnv *env, jclass cls, jint db,
                                                           jint seg, jint cl) {
    if (!findCluster(env, db, seg, cl)) return;
    Segment *s = dbs[db - 1]->segs[seg];
    Undo *u = logUndo(U_DEFCL);
    if (u) { u->seg = s; u->had = s->defaultCluster; }
    s->defaultCluster = cl;
}

/* A segment goes with its clusters, unless it is the database's default segment. */
JNIEXPORT void NATIVE(Segment, destroySegmentInternal)(JNIEnv *env, jclass cls, jint db,
                                                      jint seg) {
    Segment *s = findSegment(env, db, seg);
    if (!s) return;
    if (seg == dbs[db - 1]->defaultSegment) {
        throwj(env, "com/zenvenix/SegmentException", "Attempt to destroy the default segment.");
        return;
    }
    s->dead = 1;
    Undo *u = logUndo(U_DEADSEG);
    if (u) u->seg = s;
}

/*
 * The live objects of a segment, or of one cluster (cl not -1), by cluster and location: writes
 * the 24-byte references of those after the anchor (location -1: none) into buf, as many as it
 * holds, and answers how many were written, 0 at the end. The C++ arrays and strings of raw
 * locations have no Java class to be listed as.
 */
JNIEXPORT jint NATIVE(Segment, getObjectsInternal)(JNIEnv *env, jclass cls, jint db, jint seg,
        jint cl, jbyteArray buf, jint anchorCl, jint anchorLoc) {
    Segment *s = findSegment(env, db, seg);
    if (!s || (cl != -1 && !findCluster(env, db, seg, cl))) return 0;
    int max = (*env)->GetArrayLength(env, buf) / 24, n = 0;
    unsigned char *refs = malloc(max * 24 + 1);
    for (int c = cl == -1 ? 0 : cl; c < s->n && n < max && (cl == -1 || c == cl); c++) {
        Cluster *k = s->cls[c];
        if (k->dead || (anchorLoc != -1 && c < anchorCl)) continue;
        int from = anchorLoc != -1 && c == anchorCl ? INDEX(anchorLoc) + 1 : 0;
        for (int i = from; i < k->n && n < max; i++)
            if (!k->objs[i]->dead && k->objs[i]->type != T_RAW)
                putRef(refs + 24 * n++, db, seg, c, LOC(i), k->objs[i]);
    }
    (*env)->SetByteArrayRegion(env, buf, 0, 24 * n, (jbyte *)refs);
    free(refs);
    return n;
}

/* ---------------------------------------------------------------- sp.Cluster */

JNIEXPORT jint NATIVE(Cluster, clusterSizeInternal)(JNIEnv *env, jclass cls, jint db, jint seg,
                                                   jint cl) {
    Cluster *c = findCluster(env, db, seg, cl);
    return c ? (jint)clusterBytes(c) : 0;
}

/* A cluster goes with its objects, unless it is its segment's default cluster. */
JNIEXPORT void NATIVE(Cluster, destroyClusterInternal)(JNIEnv *env, jclass cls, jint db,
                                                      jint seg, jint cl) {
    Cluster *c = findCluster(env, db, seg, cl);
    if (!c) return;
    if (cl == dbs[db - 1]->segs[seg]->defaultCluster) {
        throwj(env, "com/zenvenix/ClusterException", "Attempt to destroy the default cluster.");
        return;
    }
    c->dead = 1;
    Undo *u = logUndo(U_DEADCL);
    if (u) u->cl = c;
}

/* ---------------------------------------------------------------- sp.GenericObject */

JNIEXPORT void NATIVE(GenericObject, fetchInternal)(JNIEnv *env, jclass cls, jint db, jint seg,
        jint cl, jint loc, jint avType, jbyteArray rep, jint len) {
    Obj *o = findObj(env, db, seg, cl, loc);
    if (!o) return;
    tally(N_FETCHED);
    int n = o->len < len ? o->len : len;
    (*env)->SetByteArrayRegion(env, rep, 0, n, (jbyte *)o->img);
    if (n < len) {
        jbyte *zero = calloc(len - n, 1);
        (*env)->SetByteArrayRegion(env, rep, n, len - n, zero);
        free(zero);
    }
}

JNIEXPORT void NATIVE(GenericObject, serverStoreInternal)(JNIEnv *env, jclass cls, jint db,
        jint seg, jint cl, jint loc, jint avType, jint count, jbyteArray rep, jint len) {
    Obj *o = findObj(env, db, seg, cl, loc);
    if (!o) return;
    unsigned char *img = malloc(len > 0 ? len : 1);
    (*env)->GetByteArrayRegion(env, rep, 0, len, (jbyte *)img);
    setImage(o, img, len);
    tally(N_STORED);
}

JNIEXPORT jint NATIVE(GenericObject, createFullObjectInternal)(JNIEnv *env, jclass cls, jint db,
        jint seg, jint cl, jint avType, jint count, jint minAvoid, jbyteArray rep, jint len) {
    Cluster *c = findCluster(env, db, seg, cl);
    if (!c) return 0;
    jbyte *img = (*env)->GetByteArrayElements(env, rep, NULL);
    int loc = newObj(c, avType, count, img, len);
    (*env)->ReleaseByteArrayElements(env, rep, img, JNI_ABORT);
    return loc;
}

/* ---------------------------------------------------------------- jcpp and coll */

JNIEXPORT void JNICALL Java_com_zenvenix_jcpp_CPlusPlus_osJcppInitialize(JNIEnv *env, jclass c) {
}

JNIEXPORT jobject JNICALL Java_com_zenvenix_jcpp_CPlusPlus_getUserClasses(JNIEnv *env, jclass c) {
    jclass v = (*env)->FindClass(env, "java/util/Vector");
    return (*env)->NewObject(env, v, (*env)->GetMethodID(env, v, "<init>", "()V"));
}

JNIEXPORT void JNICALL Java_com_zenvenix_coll_imp_CollPeer_osCollInitialize(JNIEnv *env,
                                                                             jclass c) {
}

/* ------------------------------------- objects kept across transactions, checkpoints, strings */

/* A checkpoint commits the changes so far; the transaction goes on under a new id. */
JNIEXPORT jint NATIVE(Transaction, serverCheckpointInternal)(JNIEnv *env, jobject self) {
    endTxn(0);
    inTxn = 1;
    return ++txnCount;
}

/*
 * Whether what Java kept of an object in transaction txn is still good. Java reuses one answer
 * for the whole 4096-byte range of the cluster, and keeps it past the transaction: so no object
 * in that range may have changed in or after that transaction (an abort undoes changes in the
 * transaction that made them), and nothing kept in the running transaction is vouched for, as
 * its later changes or its abort would make that kept answer wrong. Nor is an object that is
 * gone, or one named in exported form (which Java sends as cluster -2): Java fetches it again.
 */
JNIEXPORT jboolean NATIVE(Server, checkCachedObjectValidInternal)(JNIEnv *env, jclass cls,
        jint db, jint seg, jint cl, jint loc, jint txnHi, jint txnLo) {
    if (!findObj(env, db, seg, cl, loc)) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    jlong txn = (jlong)txnHi << 32 | (unsigned)txnLo;
    if (inTxn && txn >= txnCount) return 0;
    Cluster *c = dbs[db - 1]->segs[seg]->cls[cl];
    int from = loc & -4096;
    for (int i = from ? INDEX(from) : 0; i < c->n && LOC(i) < from + 4096; i++)
        if (c->objs[i]->changed >= txn) return 0;
    return 1;
}

/*
 * Describes the object that a local lazy reference (its location in the cluster) names, such as
 * the overflow array of a long b-tree key: its type code and element count go into Java's
 * MutatingObjRef. Without doThrow a missing object leaves the reference as it was.
 */
JNIEXPORT void NATIVE(Server, elaborateLocalLazyReferenceInternal)(JNIEnv *env, jclass cls,
        jint db, jint seg, jint cl, jint loc, jint type, jobject mor, jboolean doThrow) {
    Obj *o = findObj(env, db, seg, cl, loc);
    if (!o) {
        jthrowable t = (*env)->ExceptionOccurred(env);
        (*env)->ExceptionClear(env);
        jclass gone = (*env)->FindClass(env, "com/zenvenix/ObjectNotFoundException");
        if (doThrow || !(*env)->IsInstanceOf(env, t, gone)) (*env)->Throw(env, t);
        return;
    }
    jclass c = (*env)->GetObjectClass(env, mor);
    (*env)->SetIntField(env, mor, (*env)->GetFieldID(env, c, "AFTypeCode", "I"), o->type);
    (*env)->SetIntField(env, mor, (*env)->GetFieldID(env, c, "arrayElementCount", "I"), o->count);
}

/*
 * Whether the string at a cluster offset is kept outside the object images (a non-DMA string).
 * Every string here is an image that Java made: the long immediate strings that would be kept
 * so never arise on this back end.
 */
JNIEXPORT jboolean NATIVE(Server, isNonDMAStringInternal)(JNIEnv *env, jclass cls, jint db,
        jint seg, jint cl, jint offset) {
    findObj(env, db, seg, cl, offset);
    return 0;
}
