package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/** A CONSTANT_Utf8 entry. */
public class ConstUtf8 extends ConstBasic {
    private final String string;

    ConstUtf8(String string) {
        this.string = string;
    }

    public String asString() {
        return string;
    }

    int tag() {
        return 1;
    }

    void write(DataOutputStream dout) throws IOException {
        dout.writeByte(tag());
        // writeUTF writes the modified UTF-8 of the class file format, length first.
        dout.writeUTF(string);
    }

    public String toString() {
        return "Utf8(" + string + ")";
    }
}
