/*
 * Token kind codes returned by QueryScan.next, with the names behind them. Each code is also the
 * index of its entry in both arrays; for example, TK_STRING is 6, so tokenKindNames[6] is
 * "TK_STRING". A new kind needs an entry at the same index in each array.
 */
package com.zenvenix.coll.imp;

public interface QueryConstants {
    // Query Tokens
    public static final int TK_END = 0;
    public static final int TK_EQUALITY = 1;
    public static final int TK_RELATIONAL = 2;
    public static final int TK_OPEN_PAREN = 3;
    public static final int TK_CLOSE_PAREN = 4;
    public static final int TK_IDENTIFIER = 5;
    public static final int TK_STRING = 6;
    public static final int TK_INTEGER = 7;
    public static final int TK_LOGICAL_BINARY = 8;
    public static final int TK_LOGICAL_UNARY = 9;
    public static final int TK_DOT = 10;

    public static final String[] tokenKindNames = {
        "TK_END", "TK_EQUALITY", "TK_RELATIONAL",
        "TK_OPEN_PAREN", "TK_CLOSE_PAREN", "TK_IDENTIFIER",
        "TK_STRING", "TK_INTEGER", "TK_LOGICAL_BINARY",
        "TK_LOGICAL_UNARY", "TK_DOT" };

    /**
     * Only the literal kinds have a Java type name: index 6 (TK_STRING) is "String" and index 7
     * (TK_INTEGER) is "int"; every other entry is empty.
     */
    public static final String[] tokenTypeNames = {
        "", "", "", "", "", "", "String", "int", "", "", "" };

}
