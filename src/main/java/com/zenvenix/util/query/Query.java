package com.zenvenix.util.query;

import com.zenvenix.imp.Utilities;
import com.zenvenix.util.IndexIterator;
import com.zenvenix.util.IndexMap;
import com.zenvenix.util.IndexedCollection;
import com.zenvenix.util.query.parser.Node;
import com.zenvenix.util.query.parser.Parser;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A query: selects the elements of a collection that are instances of the element class and
 * satisfy a boolean expression (see QPT for its rules), optionally in the order of an ordering
 * specification such as "name ascending, age descending". The expression is compiled once into
 * a generated class; free variables are bound to values on each run. On an IndexedCollection, a
 * conjunct of the form path == key, or path &lt; key and the like on an ordered index, where key
 * does not use the element, is looked up in an index on that path.
 */
public class Query {
    private static final int debugLevel = Integer.getInteger("com.zenvenix.util.query.debug", 0);

    private final Class elementType;
    private final QPT qpt;
    /** The evaluation tree with its methods computed, bound again on each run. */
    private final QueryEvalNode root;
    private final Class methodsClass;
    private final BaseComparator comparator;
    /** Conjuncts that an index can answer, equality first. */
    private final ArrayList<IndexTerm> indexTerms = new ArrayList<IndexTerm>();

    private static final class IndexTerm {
        String path;
        int op;
        /** Index of the generated expression giving the key. */
        int key;
    }

    public Query(Class elementType, String query) {
        this(elementType, query, null, null);
    }

    public Query(Class elementType, String query, FreeVariables freeVariables) {
        this(elementType, query, freeVariables, null);
    }

    public Query(Class elementType, String query, FreeVariables freeVariables, String orderings) {
        if (elementType == null) {
            Utilities.throwNullArgumentException("Query", "Query", "elementType");
        }
        if (query == null) {
            Utilities.throwNullArgumentException("Query", "Query", "query");
        }
        this.elementType = elementType;
        qpt = new QPT(elementType, query, freeVariables, QPT.PREDICATE);
        MethodsGenerator gen = new MethodsGenerator(qpt.freeVariables, elementType);
        root = new FilterEvalNode(new CollectionEvalNode(), qpt.getRoot());
        root.computeMethods(gen);
        addIndexTerms(qpt.getRoot(), gen);
        methodsClass = gen.createClass(elementType.getClassLoader());
        OrderingSpecification[] specs = OrderingSpecification.parseOrderings(elementType, orderings);
        comparator = specs.length == 0 ? null
                : new ComparatorGenerator(elementType, specs).createInstance(elementType.getClassLoader());
    }

    public Class getElementType() {
        return elementType;
    }

    public Set select(Collection coll) {
        return select(coll, null);
    }

    /** The matching elements; in the order of the orderings if there are any. */
    public Set select(Collection coll, FreeVariableBindings bindings) {
        if (comparator != null) {
            return new LinkedHashSet(sorted(run(coll, bindings)));
        }
        QueryEvalTree tree = run(coll, bindings);
        Set result = tree.root.getSet(true);
        if (debugLevel >= 1) {
            tree.print(new PrintWriter(System.err));
        }
        return result;
    }

    public Object pick(Collection coll) {
        return pick(coll, null);
    }

    /**
     * One matching element, the first in order if there are orderings.
     * @throws NoSuchElementException if no element matches
     */
    public Object pick(Collection coll, FreeVariableBindings bindings) {
        Iterator i = iterator(coll, bindings);
        if (!i.hasNext()) {
            throw new NoSuchElementException("No element matches the query");
        }
        return i.next();
    }

    public Iterator iterator(Collection coll) {
        return iterator(coll, null);
    }

    /** The matching elements, found as the iterator advances unless there are orderings. */
    public Iterator iterator(Collection coll, FreeVariableBindings bindings) {
        QueryEvalTree tree = run(coll, bindings);
        return comparator == null ? tree.root.iterator(false) : sorted(tree).iterator();
    }

    static int debugLevel() {
        return debugLevel;
    }

    private ArrayList sorted(QueryEvalTree tree) {
        ArrayList list = new ArrayList();
        for (Iterator i = tree.root.iterator(false); i.hasNext();) {
            list.add(i.next());
        }
        // The comparator keeps the direction of the ordering it compares in a field.
        synchronized (comparator) {
            Collections.sort(list, comparator);
        }
        return list;
    }

    /** Binds the evaluation tree to coll (or the elements an index gives) and the bindings. */
    private QueryEvalTree run(Collection coll, FreeVariableBindings bindings) {
        if (coll == null) {
            Utilities.throwNullArgumentException("Query", "select", "collection");
        }
        for (Enumeration e = qpt.freeVariables.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            Class type = (Class) qpt.freeVariables.get(name);
            if (bindings == null || !bindings.containsKey(name)) {
                throw new QueryException("The free variable " + name + " is not bound");
            }
            Object value = bindings.get(name);
            if (value == null ? type.isPrimitive() : !QPT.wrapper(type).isInstance(value)) {
                throw new QueryException("The free variable " + name + " is bound to " + value
                        + ", not to a " + type.getName());
            }
        }
        Methods methods;
        try {
            methods = (Methods) methodsClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new QueryException(e.toString(), e);
        }
        methods.bind(bindings);
        Collection extent = coll instanceof IndexedCollection
                ? indexLookup((IndexedCollection) coll, methods) : null;
        return new QueryEvalTree(root.bind(bindings, extent == null ? coll : extent, methods),
                extent != null);
    }

    /** Records the conjuncts of e that compare a path of the element with a key. */
    private void addIndexTerms(QPT.Expr e, MethodsGenerator gen) {
        Node n = e.node;
        if (n.kind != Node.BINARY || n.op == Parser.NE || n.op > Parser.GE || n.op == Parser.OR) {
            return;
        }
        if (n.op == Parser.AND) {
            addIndexTerms(e.operands[0], gen);
            addIndexTerms(e.operands[1], gen);
            return;
        }
        // The path on the left; else swap the sides, reversing the comparison.
        int side = e.operands[0].path() != null && !e.operands[1].usesElement ? 0
                : e.operands[1].path() != null && !e.operands[0].usesElement ? 1 : -1;
        // A key the index would narrow to the path's type (a long for an int path) can't be looked up.
        if (side < 0 || e.opType.isPrimitive() && !QPT.widens(QPT.primitive(e.operands[1 - side].type),
                QPT.primitive(e.operands[side].type))) {
            return;
        }
        IndexTerm t = new IndexTerm();
        t.path = e.operands[side].path();
        t.op = side == 0 || n.op == Parser.EQ ? n.op : n.op <= Parser.LE ? n.op + 2 : n.op - 2;
        t.key = gen.addExpression(e.operands[1 - side]);
        indexTerms.add(t.op == Parser.EQ ? 0 : indexTerms.size(), t);
    }

    /**
     * The elements that an index of coll gives for the first path of the index terms that has a
     * fitting index, or null if there is none (or a key does not fit the index).
     */
    private Collection indexLookup(IndexedCollection coll, Methods methods) {
        for (IndexTerm term : indexTerms) {
            boolean equality = term.op == Parser.EQ;
            IndexMap index = coll.getSuperIndex(elementType, term.path, !equality);
            if (index == null) {
                continue;
            }
            Object low = null;
            Object high = null;
            for (IndexTerm t : indexTerms) {
                if (!t.path.equals(term.path) || equality && t.op != Parser.EQ) {
                    continue;
                }
                Object key;
                try {
                    key = methods.expression(t.key);
                } catch (NullPointerException e) {
                    return null; // a null in the key's path: the scan makes the comparison false
                }
                if (key == null) {
                    return null;
                }
                if (t.op == Parser.EQ || t.op >= Parser.GT) {
                    low = key;
                }
                if (t.op == Parser.EQ || t.op <= Parser.LE) {
                    high = key;
                }
            }
            try {
                ArrayList result = new ArrayList();
                IndexIterator i = low == null ? index.iterator() : index.iterator(low);
                while (i.hasNext()) {
                    i.advance();
                    if (high != null && i.compareKey(high) < 0) {
                        break;
                    }
                    result.add(i.currentValue());
                }
                return result;
            } catch (ClassCastException e) {
                return null;
            }
        }
        return null;
    }
}
