package com.zenvenix;

import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

/**
 * Stands for a persistent object whose class is not registered in this session (see the
 * com.zenvenix.trapUnregisteredType property). It knows only the name of its stored type.
 */
public class UnregisteredType {

    private final ObjectReference objRef;
    private String typeName;

    public UnregisteredType(ObjectReference objRef) {
	this.objRef = objRef;
    }

    /** The name of the stored type, asked of the session's schema on first use. */
    public String getTypeName() {
	if (typeName == null) {
	    typeName = ObjectManager.assureCurrent().schemaManager.getTypeName(objRef.getAFTypeCode());
	}
	return typeName;
    }
}
