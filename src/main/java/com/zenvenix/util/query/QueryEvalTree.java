package com.zenvenix.util.query;

import java.io.PrintWriter;

/**
 * A bound query evaluation tree for one run, and the statistics its nodes collect.
 */
public final class QueryEvalTree {
    /** Elements read from collections of the tree, counted by collectStatistics. */
    int nonIndexLookups;
    /** Whether the collection the tree runs over came from an index. */
    final boolean indexed;
    final QueryEvalNode root;

    QueryEvalTree(QueryEvalNode root, boolean indexed) {
        this.root = root;
        this.indexed = indexed;
    }

    /** Prints the tree with its statistics, for query debugging. */
    void print(PrintWriter out) {
        nonIndexLookups = 0;
        root.collectStatistics(this);
        out.println("{query" + (indexed ? " on index lookup" : "") + ", lookups=" + nonIndexLookups + "}");
        root.print(out, 1);
        out.flush();
    }
}
