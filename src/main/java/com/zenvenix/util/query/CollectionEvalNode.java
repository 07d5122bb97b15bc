package com.zenvenix.util.query;

import com.zenvenix.util.FastContains;
import com.zenvenix.util.OSHashSet;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/** A node representing a collection of literal values.
@keyword run-time-query
*/
public final class CollectionEvalNode extends QueryEvalNode
{
    /**
     * Literal values this node stands for. It is null until bindInternal fills a fresh node, and
     * toPrintString reports that case as an unbound collection.
     */
    private Collection collection;
    /**
     * Number of elements touched through contains, iteration or computeSet.
     * collectStatisticsInternal adds it to the tree's nonIndexLookups.
     */
    private int lookups;

/** Make a new node for the given collection.
*/
    protected QueryEvalNode bindInternal(FreeVariableBindings b, 
					 Collection boundIndices, Methods m)
    {
	// Binding builds a new node over boundIndices and leaves this node unchanged.
	CollectionEvalNode cn = new CollectionEvalNode();
	cn.collection = boundIndices;
	return cn;
    }

    protected void computeMethodsInternal(MethodsGenerator mg)
    {
	/* Do nothing */
    }


/** Accumulate statistics weight for this node
*/
    protected void collectStatisticsInternal(QueryEvalTree tree)
    {
	tree.nonIndexLookups += lookups;
    }

    protected boolean hasFastContainsInternal()
    {
	// Fast containment is reported only when the backing collection implements FastContains.
	if (collection instanceof FastContains)
	    return true;
	else return false;
    }

    protected boolean containsInternal(Object o)
    {
	lookups += 1;
	return collection.contains(o);
    }

    protected Iterator iteratorInternal(boolean computeSet)
    {
	return new NodeIterator(collection.iterator());
    }

    final class NodeIterator implements Iterator
    {
	private Iterator iterator;
	
	NodeIterator(Iterator i) {
	    iterator = i;
	}
	
	public boolean hasNext() {
	    return iterator.hasNext();
	}
	
	public Object next() {
	    Object result = iterator.next();
	    
	    lookups += 1;
	    
	    return result;
	}
	
	public void remove() {
	    iterator.remove();
	}
    }
    
/**
    Compute a Set directly from the collection.
*/
    protected Set computeSet()
    {
	// A collection may have no elements.
	// Since we ensure that the set size is at least 1,
	//  set the size appropriately.
	if (collection.isEmpty())
	    return new OSHashSet(1);

	// Sized to the collection, and each copied element counts as one lookup; a 40-element
	// collection adds 40.
	Set set = new OSHashSet(collection.size());
	set.addAll(collection);
	
	lookups += collection.size();

	return set;
    }

    protected void estimateSize()
    {
	// The size is known exactly, so the minimum and maximum estimates are equal.
	minSize = maxSize = collection.size();
    }

/** For internal debugging only.
*/
    public String toString()
    {
	return identityToString() + ": collection=" + collection + ", " +
	    super.toString();
    }

    String toPrintString()
    {
	if (collection == null)
	    return "{unbound collection}";
	else
	    return "{collection of " + collection.size() + " elements" +
		 ((lookups == 0) ? "" : ", lookups=" + lookups) + "}";
    }

    public void print(PrintWriter out, int level)
    {
	out.println(indentedString(level, toPrintString()));
    }
}
