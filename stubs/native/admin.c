/*
 * Part of the stand-in for the database server's native client library (see osjisc.c): the
 * server's administration natives of com.zenvenix.imp.dbms.sp, locks, schema evolution and the
 * 7.0 upgrade (garbage collection, show and check will join them). The stand-in serves one
 * process whose transactions run one at a time, so a lock asked on a database, segment, cluster
 * or object that exists and is open is granted at once and no transaction waits for another;
 * the lock timeout and the transaction priority set are kept and read back. One class registry
 * serves every database, so a stored object always has its class's current definition: schema
 * evolution and the upgrade find the databases named and leave them as they are.
 */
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

/* The database at a path; throws DatabaseNotFoundException when there is none. */
static Db *namedDb(JNIEnv *env, jstring path) {
    char *p = path ? jstr(env, path) : NULL;
    Db *db = p ? findDbByPath(p) : NULL;
    if (!db) throwj(env, "com/zenvenix/DatabaseNotFoundException", p ? p : "no database named");
    free(p);
    return db;
}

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
