package com.zenvenix.util.query;

import com.zenvenix.util.TypedMap;

/**
 * The values of the free variables of a query for one run: maps each variable name to its value.
 * A value may be null unless the variable has a primitive type.
 */
public class FreeVariableBindings extends TypedMap {
    public FreeVariableBindings() {
        super(5, String.class, Object.class, false, true);
    }
}
