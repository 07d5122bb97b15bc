package com.zenvenix.util.query;

import com.zenvenix.util.TypedMap;

/**
 * The free variables of a query: maps each variable name to its type. A name in the query that is
 * a free variable stands for the value bound to it when the query runs; it hides an element field
 * of the same name.
 */
public class FreeVariables extends TypedMap {
    public FreeVariables() {
        super(5, String.class, Class.class, false, false);
    }
}
