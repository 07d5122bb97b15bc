package com.zenvenix.filter.classfile;

/** A reference to an interface method. */
public class ConstInterfaceMethodRef extends ConstBasicMemberRef {
    ConstInterfaceMethodRef(ConstClass className, ConstNameAndType nameAndType) {
        super(className, nameAndType);
    }

    int tag() {
        return 11;
    }
}
