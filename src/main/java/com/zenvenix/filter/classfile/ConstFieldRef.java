/*
 * A member reference written with tag 9, the field reference tag; everything else comes from
 * ConstBasicMemberRef.
 */
package com.zenvenix.filter.classfile;

/** A reference to a field. */
public class ConstFieldRef extends ConstBasicMemberRef {
    ConstFieldRef(ConstClass className, ConstNameAndType nameAndType) {
        super(className, nameAndType);
    }

    int tag() {
        return 9;
    }
}
