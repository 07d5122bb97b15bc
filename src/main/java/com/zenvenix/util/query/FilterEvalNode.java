/*
 * Filters the candidates produced by a child evaluation node, keeping only those that satisfy a
 * predicate expression. computeMethodsInternal registers the predicate with a MethodsGenerator and
 * records the index it returns. bindInternal then builds a new, bound FilterEvalNode that shares
 * that index and holds the Methods instance, so only bound nodes can evaluate the predicate.
 * Membership tests, lazy iteration through NodeIterator and set computation all route each
 * candidate through predicate(), which calls the generated Methods.predicate with the recorded
 * index.
 */
package com.zenvenix.util.query;

import com.zenvenix.util.OSHashSet;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

final public class FilterEvalNode extends QueryEvalNode {
    // this node filters its descendants based on a predicate

    /**
     * This is our first child.  Our child provides candidate that
     * may or may not satisfy our the predicate.
     */
    QueryEvalNode child;

    /**
     * This is the expression to evaluate.  Can be anything producing
     * a truth value.
     */
    private QPT.Expr predicate;

    /**
     * THIS IS INITIALIZED ONLY DURING FINALIZATION!!
     */
    Methods methods;

    /**
     * THIS IS INITIALIZED ONLY DURING FINALIZATION!!
     */
    int predicateIndex = -1;

    /**
     * Set only in bindInternal from the predicate's element type, and read here only by toString.
     */
    private Class collectionType;

    //--------------------------------------------------------------------
    public FilterEvalNode(QueryEvalNode child, QPT.Expr predicate) {
        this.child = child;
        this.predicate = predicate;
    }

    public QueryEvalNode getChild() {
        return child;
    }

    public void setChild(QueryEvalNode node) {
        // Replacing the child is allowed only while assertState accepts state 1.
        assertState((byte) 1);
        child = node;
    }

    public QPT.Expr getPredicate() {
        return predicate;
    }

    public void setPredicate(QPT.Expr expr) {
        assertState((byte) 1);
        predicate = expr;
    }

    //--------------------------------------------------------------------
    // QueryEvalNode Methods

    protected void computeMethodsInternal(MethodsGenerator gen) {
        // The child registers its own methods first, so its predicates get lower indices in the
        // generator than this node's predicate.
        child.computeMethods(gen);
        // The index is the position of the predicate in the generated class's dispatch switch; for
        // example, the first predicate added to a generator gets 0.
        predicateIndex = gen.addPredicate(predicate);
    }

    protected QueryEvalNode bindInternal(FreeVariableBindings bindings,
                                         Collection extentSource,
                                         Methods methods) {
        FilterEvalNode trueNode;

        // Binding creates a fresh node around the bound child and leaves this unbound node
        // unchanged, so the same template can be bound again.
        trueNode = new FilterEvalNode(child.bind(bindings, extentSource, methods), predicate);
        trueNode.predicateIndex = predicateIndex;
        // The Methods instance is attached only to the bound copy, so calling predicate() on an
        // unbound node would dereference null.
        trueNode.methods = methods;
        trueNode.collectionType = predicate.qpt().elementType;
        return trueNode;
    }

    protected void collectStatisticsInternal(QueryEvalTree evalTree) {
        child.collectStatistics(evalTree);
    }

    protected boolean hasFastContainsInternal() {
        return child.hasFastContains();
    }

    protected boolean containsInternal(Object candidate) {
        // The predicate is tested first; when it fails, the child's contains is never consulted.
        return (predicate(candidate) && child.contains(candidate));
    }

    protected Iterator iteratorInternal(boolean ordered) {
        return new NodeIterator(ordered);
    }

    /**
     * Uses the child's computed set when it has one, removing failing elements in place; otherwise
     * it collects passing elements from an ordered child iteration into a new set.
     */
    public Set computeSet() {
        Set set;

        if (child.isSetComputed()) {
            // Failing elements are removed through this set's own iterator, so whatever set the
            // child hands back is changed directly.
            set = child.getSet(true);
            for (Iterator i = set.iterator();i.hasNext();) {
                if (! predicate(i.next())) {
                    i.remove();
                }
            }
        } else {
            // Starts with capacity 1 and grows as passing elements are added, since the number
            // that pass is unknown until the loop ends.
            set = new OSHashSet(1);
            for (Iterator i = child.iterator(true);i.hasNext();) {
                Object o = i.next();
                if (predicate(o)) {
                    set.add(o);
                }
            }
        }
        return set;
    }

    public void estimateSize() {
        // The predicate may reject every candidate, so the smallest possible size is 0, and it can
        // never keep more than the child supplies.
        minSize = 0;
        maxSize = child.getMaxSize();
    }

    String toPrintString() {
        return "{filter " + child.toPrintString() + " where " + predicate.toPrintString() + "}";
    }

    public void print(PrintWriter p, int indentationLevel) {
        String str = indentedString(indentationLevel, toPrintString());
        // Falls back to a multi-line layout with nested indentation when the one-line form exceeds
        // 80 characters.
        if (str.length() > 80) {
            p.println(indentedString(indentationLevel, "{filter"));
            child.print(p, indentationLevel + 1);
            p.println(indentedString(indentationLevel, "where"));
            predicate.print(p, indentationLevel + 1);
            p.println(indentedString(indentationLevel, "}"));
        } else {
            p.println(str);
        }
    }

    //--------------------------------------------------------------------

    /**
     * Returns true if the given object satisfies our predicate.
     */
    boolean predicate(Object pendingMapEntry) {
        // The index selects which generated predicate method runs; both fields are set only on
        // nodes produced by bindInternal.
        return methods.predicate(predicateIndex, pendingMapEntry);
    }

    public String toString() {
        return identityToString() + ": " +
                "child=" + child +
                ", predicate=" + predicate +
                ", methods=" + methods +
                ", predicateIndex=" + predicateIndex +
                ", collectionType=" + collectionType +
                ", " + super.toString();
    }

    //--------------------------------------------------------------------
    final class NodeIterator implements Iterator {
        /**
         * This points to our child's iterator.
         */
        private Iterator childIterator;

        /**
         * This is the next element that we will return upon request from the
         * client.  If this is not-yet-determined, we set this to 'this'.
         */
        private Object next;

        //--------------------------------------------------------------------
        NodeIterator(boolean ordered) {
            // The iterator itself serves as the "not yet determined" sentinel, so a null element
            // from the child can still be cached and returned.
            next = this;
            childIterator = FilterEvalNode.this.getChild().iterator(ordered);
        }

        public boolean hasNext() {
            // A cached element means hasNext has already advanced the child, so repeated calls
            // return true without consuming more.
            if (next != this) {
                return true;
            } else {
                // Skips failing elements; for example, with child elements a, b, c where only b
                // passes, the first hasNext consumes a and b and caches b.
                while (childIterator.hasNext()) {
                    Object o = childIterator.next();
                    if (predicate(o)) {
                        next = o;
                        return true;
                    }
                }
                return false;
            }
        }

        public Object next() {
            Object o;

            if (!hasNext()) {
                throw new NoSuchElementException("No next element");
            }
            o = next;
            // Clearing the cache makes the next hasNext pull a new element from the child instead
            // of returning b again.
            next = this;
            return o;
        }

        public void remove() {
            throw new UnsupportedOperationException("The remove() method is not supported on this iterator.");
        }
    }
}
