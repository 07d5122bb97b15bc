package com.zenvenix.util.query;

import com.zenvenix.FatalInternalException;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * A node of a query evaluation tree. A tree is built unbound (state 1), has its generated methods
 * added by computeMethods (state 2), and is then bound to the values of one run by bind, which
 * returns a bound copy (state 3) that evaluates the query.
 */
public abstract class QueryEvalNode {
    private static final byte BUILT = 1, COMPUTED = 2, BOUND = 3;

    private byte state = BUILT;
    /** Bounds of the number of elements this node yields; set by estimateSize once bound. */
    protected int minSize;
    protected int maxSize;
    /** The set computed by getSet and not yet handed over. */
    private Set set;

    protected abstract void computeMethodsInternal(MethodsGenerator gen);

    protected abstract QueryEvalNode bindInternal(FreeVariableBindings bindings,
                                                  Collection extentSource, Methods methods);

    protected abstract void collectStatisticsInternal(QueryEvalTree tree);

    protected abstract boolean hasFastContainsInternal();

    protected abstract boolean containsInternal(Object o);

    protected abstract Iterator iteratorInternal(boolean ordered);

    protected abstract Set computeSet();

    protected abstract void estimateSize();

    abstract String toPrintString();

    public abstract void print(PrintWriter out, int level);

    /** Adds the methods this node and its children evaluate to gen. */
    public final void computeMethods(MethodsGenerator gen) {
        assertState(BUILT);
        computeMethodsInternal(gen);
        state = COMPUTED;
    }

    /** Returns a bound copy of this node evaluating over extentSource. */
    public final QueryEvalNode bind(FreeVariableBindings bindings, Collection extentSource,
                                    Methods methods) {
        assertState(COMPUTED);
        QueryEvalNode node = bindInternal(bindings, extentSource, methods);
        node.state = BOUND;
        node.estimateSize();
        return node;
    }

    public final void collectStatistics(QueryEvalTree tree) {
        collectStatisticsInternal(tree);
    }

    public final boolean hasFastContains() {
        assertState(BOUND);
        return hasFastContainsInternal();
    }

    public final boolean contains(Object o) {
        assertState(BOUND);
        return containsInternal(o);
    }

    public final Iterator iterator(boolean ordered) {
        assertState(BOUND);
        return iteratorInternal(ordered);
    }

    public final boolean isSetComputed() {
        return set != null;
    }

    /**
     * The set of elements this node yields, computed once. With release true the caller takes the
     * set over (and may change it); the node then forgets it.
     */
    public final Set getSet(boolean release) {
        assertState(BOUND);
        if (set == null) {
            set = computeSet();
        }
        Set s = set;
        if (release) {
            set = null;
        }
        return s;
    }

    public final int getMaxSize() {
        return maxSize;
    }

    final void assertState(byte expected) {
        if (state != expected) {
            throw new FatalInternalException("Query node " + identityToString() + " is in state "
                    + state + " instead of " + expected);
        }
    }

    final String identityToString() {
        return getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(this));
    }

    static String indentedString(int level, String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < level; i++) {
            sb.append("  ");
        }
        return sb.append(s).toString();
    }

    public String toString() {
        return "state=" + state + ", minSize=" + minSize + ", maxSize=" + maxSize;
    }
}
