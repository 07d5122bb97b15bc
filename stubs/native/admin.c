/*
 * Part of the stand-in for the database server's native client library (see osjisc.c): the
 * server's administration natives of com.zenvenix.imp.dbms.sp, locks, schema evolution and the
 * 7.0 upgrade, garbage collection, and the object sizes and reference checks that Database.show
 * and check ask for. The stand-in serves one process whose transactions run one at a time, so a
 * lock asked on a database, segment, cluster or object that exists and is open is granted at once
 * and no transaction waits for another; the lock timeout and the transaction priority set are
 * kept and read back. One class registry serves every database, so a stored object always has
 * its class's current definition: schema evolution and the upgrade find the databases named and
 * leave them as they are. The garbage collector reclaims the objects of a closed database (or of
 * one of its segments) that its roots and exported objects don't reach through the references in
 * the objects' images, their full lazy references and the entries of its collections.
 */
#include <stdarg.h>
#include <stdio.h>
#include "osjisc.h"

static int lockTimeout = -1;   /* wait without end, until another is set */
static int priority;

/* ---------------------------------------------------------------- locks */

/*
 * A lock on a place of an open database: a read lock (6) is granted, a write lock (7) only on a
 * database open for update (7 or 4). NULL is Java's "granted"; a refusal is thrown.
 */
static jobject lock(JNIEnv *env, int dbid, int mode) {
    Db *db = openDb(env, dbid);
    if (db && mode == 7 && db->mode != 7 && db->mode != 4)
        throwj(env, "com/zenvenix/UpdateReadOnlyException",
               "Attempt to modify a read-only database.");
    return NULL;
}

JNIEXPORT jobject NATIVE(Server, acquireLockInternal)(JNIEnv *env, jclass cls, jint db, jint seg,
        jint cl, jint loc, jint type, jint count, jint mode, jint timeout) {
    return findObj(env, db, seg, cl, loc) ? lock(env, db, mode) : NULL;
}

JNIEXPORT void NATIVE(Server, writeLockInternal)(JNIEnv *env, jclass cls, jint db, jint seg,
        jint cl, jint loc) {
    if (findObj(env, db, seg, cl, loc)) lock(env, db, 7);
}

JNIEXPORT jobject NATIVE(Database, acquireLockInternal)(JNIEnv *env, jclass cls, jint db,
        jint mode, jint timeout) {
    return lock(env, db, mode);
}

JNIEXPORT jobject NATIVE(Segment, acquireLockInternal)(JNIEnv *env, jclass cls, jint db, jint seg,
        jint mode, jint timeout) {
    return findSegment(env, db, seg) ? lock(env, db, mode) : NULL;
}

JNIEXPORT jobject NATIVE(Cluster, acquireLockInternal)(JNIEnv *env, jclass cls, jint db, jint seg,
        jint cl, jint mode, jint timeout) {
    return findCluster(env, db, seg, cl) ? lock(env, db, mode) : NULL;
}

JNIEXPORT void NATIVE(Server, setLockTimeoutInternal)(JNIEnv *env, jobject self, jint timeout) {
    lockTimeout = timeout;
}

JNIEXPORT jint NATIVE(Server, getLockTimeoutInternal)(JNIEnv *env, jobject self) {
    return lockTimeout;
}

/* No other transaction runs beside this one, so none waits for its locks. */
JNIEXPORT jboolean NATIVE(Transaction, serverHasLockContentionInternal)(JNIEnv *env,
                                                                         jobject self) {
    return JNI_FALSE;
}

JNIEXPORT void NATIVE(Server, setTransactionPriorityInternal)(JNIEnv *env, jobject self,
                                                               jint pri) {
    priority = pri;
}

JNIEXPORT jint NATIVE(Server, getTransactionPriorityInternal)(JNIEnv *env, jobject self) {
    return priority;
}

/* ---------------------------------------------------------------- schema evolution and upgrade */

/* Whether every database named (none without an array) exists; the first that doesn't is thrown. */
static int allNamed(JNIEnv *env, jobjectArray paths) {
    int n = paths ? (*env)->GetArrayLength(env, paths) : 0;
    for (int i = 0; i < n; i++) {
        jstring p = (*env)->GetObjectArrayElement(env, paths, i);
        Db *db = namedDb(env, p);
        (*env)->DeleteLocalRef(env, p);
        if (!db) return 0;
    }
    return 1;
}

/*
 * Evolves the databases named to the classes the registry holds, with workDb as the work
 * database of the evolution. Their objects already have their classes' current definitions, so
 * none is rewritten and the work database gets no state to keep.
 */
JNIEXPORT void NATIVE(Server, serverEvolveSchemaInternal)(JNIEnv *env, jclass cls,
        jobjectArray paths, jstring workDb) {
    allNamed(env, paths);
}

/* The library's schema database, when there is one: its classes are the registry's already. */
JNIEXPORT void NATIVE(Server, upgradeDatabasePart1Internal)(JNIEnv *env, jobject self,
                                                            jstring adb) {
}

/* Checks the databases to upgrade before Java's transaction opens them one by one. */
JNIEXPORT void NATIVE(Server, upgradeDatabaseInternal)(JNIEnv *env, jobject self, jstring workDb,
        jobjectArray paths) {
    allNamed(env, paths);
}

/* Opens a database for update, to be upgraded in the transaction; its id. */
JNIEXPORT jint NATIVE(Server, openUpgradeInternal)(JNIEnv *env, jobject self, jstring path) {
    Db *db = namedDb(env, path);
    if (!db) return 0;
    db->open = 1;
    db->mode = 7;
    return dbId(db);
}

/* An open database upgraded to the current release, which its objects have already. */
JNIEXPORT void NATIVE(Database, serverUpgradeInternal)(JNIEnv *env, jclass cls, jint db,
                                                       jboolean toLatest) {
    openDb(env, db);
}

/* ---------------------------------------------------------------- references */

/*
 * The live object that a reference names in a database (cluster -4: by its export id, and then
 * *cl is set to its cluster), or NULL with the reason why it names none, as check prints it.
 */
static Obj *resolve(Db *db, int seg, int *cl, int loc, const char **why) {
    Segment *s = seg >= 0 && seg < db->nseg ? db->segs[seg] : NULL;
    if (!s || s->dead) {
        *why = s ? "its segment was destroyed." : "its segment is not in the database.";
        return NULL;
    }
    if (*cl == -4) {
        if (loc < 1 || loc > s->nex) {
            *why = "no object has that export id.";
            return NULL;
        }
        *cl = s->ex[loc - 1].cluster;
        loc = s->ex[loc - 1].loc;
    }
    Cluster *c = *cl >= 0 && *cl < s->n ? s->cls[*cl] : NULL;
    if (!c || c->dead) {
        *why = c ? "its cluster was destroyed." : "its cluster is not in the segment.";
        return NULL;
    }
    int i = INDEX(loc);
    Obj *o = loc % 16 == 0 && i >= 0 && i < c->n ? c->objs[i] : NULL;
    if (o && !o->dead) return o;
    *why = o && o->dead == 1 ? "the object was destroyed." : "no object is at that location.";
    return NULL;
}

/* The kinds of reference that the reference tables name in their top bits. */
#define KIND(e) ((unsigned)(e) & 0xC0000000u)
enum { K_LOCAL = 0x40000000, K_FULL = 0x80000000u, K_ARRAY = 0xC0000000u };
/* The byte size of each primitive type code (1 to 15, wrappers 102 to 116 alike). */
static const char primSize[16] = { 0, 1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 1, 2, 4, 8, 1 };

static int isArray(int type) { return type & 0x800000; }

/* Whether an array type holds its elements' values: one dimension of a primitive type. */
static int holdsValues(int type) {
    int elem = type & 0xFFFF;
    return (type >> 16 & 0x3F) == 1 && elem >= 1 && elem <= 15;
}

/* ---------------------------------------------------------------- garbage collection */

typedef struct { int seg, cl; Obj *o; } Mark;
/* A garbage collection: its database and id, its run (the mark it leaves), what to follow. */
typedef struct { Db *db; int id, run; Mark *stack; int n, cap; } Gc;
static int gcRuns;

/* Marks the object a reference names in the collected database and keeps it to follow. */
static void reach(Gc *g, int db, int seg, int cl, int loc) {
    const char *why;
    Obj *o = db == g->id ? resolve(g->db, seg, &cl, loc, &why) : NULL;
    if (!o || o->seen == g->run) return;
    o->seen = g->run;
    GROW(g->stack, g->n, g->cap);
    g->stack[g->n++] = (Mark){ seg, cl, o };
}

/* A 24-byte reference; an immediate value or null (database -1) names no object. */
static void reachRef(Gc *g, const unsigned char *r) {
    reach(g, get32(r + 12), get32(r + 8), get32(r + 4), get32(r));
}

/*
 * The reference in an object's slot at an offset, of a kind of the reference tables: a local lazy
 * one (the 4-byte location of an object in the same cluster, -1 for null), a full lazy one (kept
 * beside the image by its slot; type code 0 for null), else a 24-byte one in the image.
 */
static void reachSlot(Gc *g, Mark m, unsigned kind, int off) {
    Obj *o = m.o;
    if (kind == K_LOCAL) {
        if (off + 4 <= o->len && get32(o->img + off) != -1)
            reach(g, g->id, m.seg, m.cl, get32(o->img + off));
    } else if (kind == K_FULL) {
        Ref *r = off / 4 < o->nrefs ? &o->refs[off / 4] : NULL;
        if (r && r->type) reach(g, r->db, r->seg, r->cl, r->loc);
    } else if (off + 24 <= o->len) {
        reachRef(g, o->img + off);
    }
}

/*
 * Follows the references an object holds, where Java's reference enumerations find them: an
 * array's elements (arrays of arrays and of objects by 24-byte reference, 117 and 118 by local
 * and full lazy ones), a built-in's (a Locale has three, the others one), a class's by its
 * reference table (kind bits 0xC0000000 give the count of an embedded array, whose first
 * element's entry follows), and a collection's entries and indexes.
 */
static void follow(Gc *g, Mark m) {
    Obj *o = m.o;
    int type = o->type, n;
    if (isArray(type)) {
        int elem = type & 0xFFFF;
        unsigned kind = (type >> 16 & 0x3F) > 1 ? 0
            : elem == 117 ? K_LOCAL : elem == 118 ? K_FULL : 0;
        for (int i = 0; !holdsValues(type) && i < o->count; i++)
            reachSlot(g, m, kind, i * (kind ? 4 : 24));
    } else if (type >= 120 && type <= 123) {
        for (int i = 0; i < (type == 120 ? 3 : 1); i++)
            reachSlot(g, m, 0, 24 * i);
    } else if (type >= 200 && type < 200 + nclasses) {
        int *t = classMap(&classes[type - 200], 1, &n);
        for (int i = 1; i < n; i++) {
            int times = 1;
            if (KIND(t[i]) == K_ARRAY && i + 1 < n) times = t[i++] & 0x3FFFFFFF;
            for (int k = 0; k < times; k++)
                reachSlot(g, m, KIND(t[i]), (t[i] & 0x3FFFFFFF) + k * (KIND(t[i]) ? 4 : 24));
        }
        const unsigned char *r;
        Obj *ix;
        for (int i = 0; (r = collElement(o, i)); i++)
            reachRef(g, r);
        for (int at = 0; (ix = nextIndex(o, &at));)
            ix->seen = g->run;   /* its keys name its elements, reached above */
    }
}

/* Prints a line on Java's System.out. */
static void say(JNIEnv *env, const char *fmt, ...) {
    char line[512];
    va_list a;
    va_start(a, fmt);
    vsnprintf(line, sizeof line, fmt, a);
    va_end(a);
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, sys, (*env)->GetStaticFieldID(env, sys, "out",
                                                         "Ljava/io/PrintStream;"));
    jstring s = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out),
                           "println", "(Ljava/lang/String;)V"), s);
    (*env)->DeleteLocalRef(env, s);
}

static int argOf(JNIEnv *env, jobject ga, const char *name, const char *sig) {
    jfieldID f = fieldId(env, ga, name, sig);
    return *sig == 'Z' ? (*env)->GetBooleanField(env, ga, f) : (*env)->GetIntField(env, ga, f);
}

/*
 * Collects a database, or one segment of it (seg not -1): marks what its roots and exported
 * objects reach, anywhere in the database, then reclaims the live objects of the database or
 * segment left unmarked, as destroyed objects (logged if a transaction runs). Of the arguments:
 * displayGarbage (not 0) prints each object reclaimed, debugTrace what each phase did,
 * zapDeletedStorage zeroes the image of an object reclaimed, and useTombstones leaves a tombstone
 * where it was, so that a reference left to it reads as one to a destroyed object; without, its
 * location is freed. The stand-in takes no locks and keeps no C++ schema segment, so the retries,
 * lock timeout, priority and dontSweepCSchemaSegment change nothing. Java reads the counts of the
 * objects reclaimed and of those reachable.
 */
static void gc(JNIEnv *env, jobject rv, int id, int seg, jobject ga) {
    Db *db = liveDb(env, id);
    if (!db) return;
    if (seg != -1 && (seg < 0 || seg >= db->nseg || db->segs[seg]->dead)) {
        throwj(env, "com/zenvenix/SegmentNotFoundException", db->path);
        return;
    }
    Gc g = { db, id, ++gcRuns, NULL, 0, 0 };
    int display = argOf(env, ga, "displayGarbage", "I"), trace = argOf(env, ga, "debugTrace", "Z");
    int zap = argOf(env, ga, "zapDeletedStorage", "Z"), tomb = argOf(env, ga, "useTombstones", "Z");
    int exports = 0, reclaimed = 0, reachable = 0;
    for (int i = 0; i < db->nroots; i++)
        reachRef(&g, db->roots[i].ref);
    for (int s = 0; s < db->nseg; s++)
        for (int e = 0; !db->segs[s]->dead && e < db->segs[s]->nex; e++, exports++)
            reach(&g, id, s, db->segs[s]->ex[e].cluster, db->segs[s]->ex[e].loc);
    while (g.n > 0)
        follow(&g, g.stack[--g.n]);
    free(g.stack);
    if (trace) say(env, "GC %s: marked from %d roots and %d exported objects", db->path,
                   db->nroots, exports);
    for (int s = seg == -1 ? 0 : seg; s < db->nseg && (seg == -1 || s == seg); s++) {
        Segment *sg = db->segs[s];
        for (int c = 0; !sg->dead && c < sg->n; c++)
            for (int i = 0; !sg->cls[c]->dead && i < sg->cls[c]->n; i++) {
                Obj *o = sg->cls[c]->objs[i];
                if (o->dead) continue;
                if (o->seen == g.run) {
                    reachable++;
                    continue;
                }
                if (display)
                    say(env, "Garbage: <%d|%d|%d|%d> %s", id, s, c, LOC(i),
                        o->type >= 200 && o->type < 200 + nclasses ? classes[o->type - 200].name
                        : o->type == 0xC1000F ? "java.lang.String" : "(no class)");
                if (zap && o->len > 0) setImage(o, calloc(o->len, 1), o->len);
                destroyObj(o);
                if (!tomb) o->dead = 2;
                reclaimed++;
            }
    }
    if (trace) say(env, "GC %s: %d objects reclaimed, %d reachable", db->path, reclaimed,
                   reachable);
    (*env)->SetIntField(env, rv, fieldId(env, rv, "reclaimedObjects", "I"), reclaimed);
    (*env)->SetIntField(env, rv, fieldId(env, rv, "reachableObjects", "I"), reachable);
}

JNIEXPORT void NATIVE(Database, serverGCInternal)(JNIEnv *env, jclass cls, jobject rv, jint db,
                                                  jobject ga) {
    gc(env, rv, db, -1, ga);
}

JNIEXPORT void NATIVE(Segment, serverGCInternal)(JNIEnv *env, jclass cls, jobject rv, jint db,
                                                 jint seg, jobject ga) {
    gc(env, rv, db, seg, ga);
}

/* ---------------------------------------------------------------- show and check */

/*
 * The bytes an object of a type code and element count takes, as the stand-in keeps its image:
 * a primitive's or wrapper's size, an array's elements (its values, or 24-byte references), a
 * built-in's references (and BigDecimal's int), a class's instance size from its field table.
 */
JNIEXPORT jint NATIVE(GenericObject, storageSizeInternal)(JNIEnv *env, jclass cls, jint db,
                                                          jint type, jint count) {
    int n;
    if (!openDb(env, db)) return 0;
    if (type >= 1 && type <= 15) return primSize[type];
    if (type >= 102 && type <= 116) return primSize[type - 101];
    if (isArray(type)) return count * (holdsValues(type) ? primSize[type & 0xF] : 24);
    if (type >= 120 && type <= 123) return type == 120 ? 72 : type == 122 ? 28 : 24;
    Class *k = classOf(env, type);
    return k ? classMap(k, 0, &n)[0] : 0;
}

/*
 * Returns if a reference names a live object of the type it says (17: any), else throws
 * ObjectNotFoundException with the reason, or DatabaseNotOpenException when its database is
 * closed, which Java opens before it asks again.
 */
static void validate(JNIEnv *env, int id, int seg, int cl, int loc, int type) {
    Db *db = id >= 1 && id <= ndbs && !dbs[id - 1]->destroyed ? dbs[id - 1] : NULL;
    const char *why = "its database was destroyed.";
    if (db && !openDb(env, id)) return;
    Obj *o = db ? resolve(db, seg, &cl, loc, &why) : NULL;
    if (o && type != 17 && type != o->type) {
        o = NULL;
        why = "the object there is of another type.";
    }
    if (!o) throwj(env, "com/zenvenix/ObjectNotFoundException", why);
}

/* A reference in an image; a local lazy one (isAOS) names a location of unknown type. */
JNIEXPORT void NATIVE(Server, validateInternal)(JNIEnv *env, jclass cls, jint db, jint seg,
        jint cl, jint loc, jint type, jint count, jboolean isAOS) {
    validate(env, db, seg, cl, loc, isAOS ? 17 : type);
}

/* The full lazy reference that an object keeps in the slot at an offset; null is good. */
JNIEXPORT void NATIVE(Server, validateFullLazyRefInternal)(JNIEnv *env, jclass cls, jint db,
        jint seg, jint cl, jint loc, jint index) {
    Obj *o = findObj(env, db, seg, cl, loc);
    Ref *r = o && index / 4 < o->nrefs ? &o->refs[index / 4] : NULL;
    if (r && r->type && r->db != -1) validate(env, r->db, r->seg, r->cl, r->loc, r->type);
}
