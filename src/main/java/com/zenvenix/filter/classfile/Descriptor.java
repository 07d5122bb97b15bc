package com.zenvenix.filter.classfile;

/** Conversions on VM type descriptors ("I", "Ljava/lang/String;", "(IJ)V", ...). */
class Descriptor {
    /** The Java form of a field descriptor: "Ljava/lang/String;" gives "java.lang.String", "[I" gives "int[]". */
    static String userFieldSig(String vmSig) {
        int dims = 0;
        while (vmSig.charAt(dims) == '[') {
            dims++;
        }
        String base;
        char c = vmSig.charAt(dims);
        if (c == 'L') {
            base = vmSig.substring(dims + 1, vmSig.indexOf(';', dims)).replace('/', '.');
        } else {
            base = primitiveName(c);
        }
        StringBuilder sb = new StringBuilder(base);
        for (int i = 0; i < dims; i++) {
            sb.append("[]");
        }
        return sb.toString();
    }

    private static String primitiveName(char c) {
        switch (c) {
            case 'Z': return "boolean";
            case 'B': return "byte";
            case 'C': return "char";
            case 'S': return "short";
            case 'I': return "int";
            case 'J': return "long";
            case 'F': return "float";
            case 'D': return "double";
            case 'V': return "void";
            default: throw new IllegalArgumentException("Invalid descriptor character: " + c);
        }
    }

    /** Stack or local slots of a value with the given field descriptor: 2 for long and double, 0 for void. */
    static int slots(String sig) {
        char c = sig.charAt(0);
        return c == 'J' || c == 'D' ? 2 : c == 'V' ? 0 : 1;
    }

    /** Slots taken by the arguments of a method descriptor, the receiver not counted. */
    static int argSlots(String methodSig) {
        int n = 0;
        int i = 1;
        while (methodSig.charAt(i) != ')') {
            char c = methodSig.charAt(i);
            n += (c == 'J' || c == 'D') ? 2 : 1;
            while (methodSig.charAt(i) == '[') {
                i++;
            }
            i = methodSig.charAt(i) == 'L' ? methodSig.indexOf(';', i) + 1 : i + 1;
        }
        return n;
    }

    /** Slots taken by the result of a method descriptor. */
    static int returnSlots(String methodSig) {
        return slots(methodSig.substring(methodSig.indexOf(')') + 1));
    }
}
