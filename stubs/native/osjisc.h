/*
 * Shared parts of the stand-in for the database server and its native client library: see
 * osjisc.c.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define GROW(arr, n, cap) do { if ((n) == (cap)) { (cap) = (cap) ? 2 * (cap) : 8; \
    (arr) = realloc((arr), (cap) * sizeof *(arr)); } } while (0)
#define NATIVE(cls, name) JNICALL Java_com_zenvenix_imp_dbms_sp_##cls##_##name

/* ---------------------------------------------------------------- data */

/* A full lazy reference: database, segment, cluster, location, type code, element count. */
typedef struct { int db, seg, cl, loc, type, count; } Ref;
/*
 * An object: its image, its full lazy references by the offset of their slot in the image, the id
 * of the transaction that last changed it, and the garbage collection that last reached it
 * (admin.c). dead is 1 for a destroyed object, 2 for one whose location garbage
 * collection freed.
 */
typedef struct {
    int type, count, len, dead; unsigned char *img; Ref *refs; int nrefs, changed, seen;
} Obj;
typedef struct { Obj **objs; int n, cap, dead; } Cluster;
typedef struct { int cluster, loc; } Export;
typedef struct {
    Cluster **cls; int n, cap, defaultCluster, dead;
    Export *ex; int nex, capex;
} Segment;
typedef struct { char *name; unsigned char ref[24]; } Root;
typedef struct {
    char *path;
    int open, mode, destroyed;
    jshort major, minor;
    Segment **segs; int nseg, capseg, defaultSegment;
    Root *roots; int nroots, caproots;
    int *aff; int naff, capaff;   /* ids of the affiliated databases */
} Db;
typedef struct { char *enc, *name; int *map, *refMap; int mapLen, refMapLen; } Class;

/* The type code of a raw location: the C++ arrays and C strings of jcpp.c. */
#define T_RAW 16
/* Objects of a cluster sit at locations 16, 32, 48 ...; export ids of a segment count from 1. */
#define LOC(index) (((index) + 1) * 16)
#define INDEX(loc) ((loc) / 16 - 1)

enum { U_IMAGE, U_NEWOBJ, U_ROOT, U_NEWSEG, U_NEWCLUSTER, U_EXPORT, U_REF, U_DESTROY,
       U_DEFSEG, U_DEFCL, U_DEADSEG, U_DEADCL, U_AFFIL };
typedef struct {
    int kind;
    Db *db; Segment *seg; Cluster *cl; Obj *obj;
    unsigned char *img; int len;
    char *name; int had; unsigned char ref[24];
    int slot; Ref old;
} Undo;

extern Db **dbs; extern int ndbs;          /* database id = index + 1 */
extern Class *classes; extern int nclasses; /* type code = index + 200 */
extern int inTxn;

void throwj(JNIEnv *env, const char *cls, const char *msg);
char *jstr(JNIEnv *env, jstring s);
jintArray jints(JNIEnv *env, const int *v, int n);
void put32(unsigned char *p, int v);
void putRef(unsigned char *r, int db, int seg, int cl, int loc, const Obj *o);
jbyteArray jref(JNIEnv *env, int db, int seg, int cl, int loc, const Obj *o);
Undo *logUndo(int kind);
int dbId(Db *db);
Db *namedDb(JNIEnv *env, jstring path);
Db *liveDb(JNIEnv *env, int id);
Db *openDb(JNIEnv *env, int id);
Segment *findSegment(JNIEnv *env, int dbid, int seg);
Cluster *findCluster(JNIEnv *env, int dbid, int seg, int cl);
Obj *findObj(JNIEnv *env, int dbid, int seg, int cl, int loc);
int newObj(Cluster *c, int type, int count, const jbyte *img, int len);
void setImage(Obj *o, unsigned char *img, int len);
void destroyObj(Obj *o);
int addClass(char *enc);
int classCode(const char *name);
Class *classOf(JNIEnv *env, int code);
int *classMap(Class *k, int refs, int *len);

/* PeerReturnValue's return type tags, and its helpers and the peers' references (coll.c). */
enum { R_EXCEPTION = 1, R_BOOLEAN = 2, R_SHORT = 4, R_INT = 5, R_LONG = 6, R_CHAR = 7,
       R_FLOAT = 8, R_DOUBLE = 9, R_OBJECT = 12, R_POINTER = 13, R_VOID = 14 };
int get32(const unsigned char *p);
jfieldID fieldId(JNIEnv *env, jobject rv, const char *name, const char *sig);
void ret(JNIEnv *env, jobject rv, int type);
void retRef(JNIEnv *env, jobject rv, const unsigned char *r);
void retError(JNIEnv *env, jobject rv, const char *name, const char *msg);
Obj *objOf(JNIEnv *env, const unsigned char *r);
const unsigned char *collElement(Obj *o, int i);
Obj *nextIndex(Obj *coll, int *at);
