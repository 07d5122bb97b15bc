/*
 * Stand-in for the second native library of the database server's client (osji on Linux). The
 * server back end loads it after osjisc; every native that the jobs call stands in osjisc.c, so
 * this library holds nothing.
 */
typedef int osji_empty;
