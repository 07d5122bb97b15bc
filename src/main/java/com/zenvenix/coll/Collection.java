/*
 * Declares the operations on a collection held by the server: indexes on paths, cardinality,
 * inserting and removing elements, membership tests, set algebra with another collection, queries,
 * and traversal by Cursor or Enumeration.
 */
package com.zenvenix.coll;

import com.zenvenix.Placement;

import java.util.Enumeration;

/**
 * A collection held by the database server. The collections are native objects reached through
 * their Java peers (com.zenvenix.coll.imp.CollPeer).
 */
public interface Collection {
    void addIndex(Path path);
    void addIndex(Path path, int switches);
    void addIndex(Path path, int switches, Placement placement);
    void dropIndex(Path path);
    boolean hasIndex(Path path, int switches);

    int cardinality();
    int cardinalityEstimate();
    boolean cardinalityIsMaintained();
    void setCardinality(int card, Object isConditional);
    int updateCardinality();
    int getBehavior();

    void insert(Object element);
    boolean remove(Object obj);
    void clear();
    void delete();
    void set(Collection value);

    boolean contains(Object object);
    int count(Object obj);
    boolean empty();
    Object only();
    Object pick();

    /**
     * This equals takes a Collection, so it overloads Object.equals(Object) rather than overriding
     * it; a call whose argument is typed as Object goes to Object.equals.
     */
    boolean equals(Collection other);
    boolean subset(Collection other);
    boolean properSubset(Collection other);
    void unionWith(Collection other);
    void intersectionWith(Collection other);
    void differenceWith(Collection other);

    /**
     * Each query form comes twice: a BoundQuery carries values for free variables, while the
     * string form names the element class and gives the query text.
     */
    boolean exists(BoundQuery q);
    boolean exists(String elementClass, String query);
    Collection query(BoundQuery q);
    Collection query(BoundQuery q, boolean result);
    Collection query(String elementClass, String query);
    Collection query(String elementClass, String query, boolean result);
    Object queryPick(BoundQuery q);
    Object queryPick(String elementClass, String query);

    Cursor newCursor(int switches);
    Enumeration elements();
}
