package com.zenvenix.filter.classfile;

import java.io.PrintStream;

/** Helpers for the print methods of the class file classes. */
class ClassPrint {
    static void spaces(PrintStream out, int count) {
        for (int i = 0; i < count; i++) {
            out.print(' ');
        }
    }
}
