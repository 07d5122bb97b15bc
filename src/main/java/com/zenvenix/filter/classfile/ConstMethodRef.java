/*
 * A member reference written with tag 10, the method reference tag; everything else comes from
 * ConstBasicMemberRef.
 */
package com.zenvenix.filter.classfile;

/** A reference to a method. */
public class ConstMethodRef extends ConstBasicMemberRef {
    ConstMethodRef(ConstClass className, ConstNameAndType nameAndType) {
        super(className, nameAndType);
    }

    int tag() {
        return 10;
    }
}
