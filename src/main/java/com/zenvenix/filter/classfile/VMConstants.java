/*
 * Integer constants name each JVM opcode by its mnemonic, and opcNames maps an opcode back to a
 * printable mnemonic, so bytecode code can compare an instruction byte with a constant and print
 * it by indexing opcNames with that value. The keyword-named constants appear in lowercase in
 * opcNames. A Java byte is signed, so an opcode above 127 read as a byte needs & 0xff before it is
 * compared or used as an index.
 */
package com.zenvenix.filter.classfile;

/**
 * JVM opcodes. Names that are Java keywords start with a capital letter (Return, Goto, New,
 * Instanceof).
 */
public interface VMConstants {
    int nop = 0;
    int aconst_null = 1;
    /**
     * Pushes -1. iconst_m1 through iconst_5 are consecutive, so the opcode for a small constant v
     * is iconst_0 + v; for example iconst_2 is 3 + 2 = 5.
     */
    int iconst_m1 = 2;
    int iconst_0 = 3;
    int iconst_1 = 4;
    int iconst_2 = 5;
    int iconst_3 = 6;
    int iconst_4 = 7;
    int iconst_5 = 8;
    int lconst_0 = 9;
    int lconst_1 = 10;
    int fconst_0 = 11;
    int fconst_1 = 12;
    int fconst_2 = 13;
    int dconst_0 = 14;
    int dconst_1 = 15;
    /**
     * Takes one signed byte operand, so it pushes values from -128 to 127; sipush takes a signed
     * two-byte operand instead.
     */
    int bipush = 16;
    int sipush = 17;
    /**
     * Takes a one-byte constant pool index, so it reaches only entries 1 to 255; ldc_w takes a
     * two-byte index, and ldc2_w loads long or double entries.
     */
    int ldc = 18;
    int ldc_w = 19;
    int ldc2_w = 20;
    /**
     * Takes a one-byte local variable index unless wide comes before it; the other indexed load
     * and store forms share this layout.
     */
    int iload = 21;
    int lload = 22;
    int fload = 23;
    int dload = 24;
    int aload = 25;
    /**
     * The _0 to _3 forms encode the slot in the opcode itself, so an int load from slot n is
     * iload_0 + n; slot 2, for example, gives 28.
     */
    int iload_0 = 26;
    int iload_1 = 27;
    int iload_2 = 28;
    int iload_3 = 29;
    int lload_0 = 30;
    int lload_1 = 31;
    int lload_2 = 32;
    int lload_3 = 33;
    int fload_0 = 34;
    int fload_1 = 35;
    int fload_2 = 36;
    int fload_3 = 37;
    int dload_0 = 38;
    int dload_1 = 39;
    int dload_2 = 40;
    int dload_3 = 41;
    int aload_0 = 42;
    int aload_1 = 43;
    int aload_2 = 44;
    int aload_3 = 45;
    int iaload = 46;
    int laload = 47;
    int faload = 48;
    int daload = 49;
    int aaload = 50;
    int baload = 51;
    int caload = 52;
    int saload = 53;
    int istore = 54;
    int lstore = 55;
    int fstore = 56;
    int dstore = 57;
    int astore = 58;
    int istore_0 = 59;
    int istore_1 = 60;
    int istore_2 = 61;
    int istore_3 = 62;
    int lstore_0 = 63;
    int lstore_1 = 64;
    int lstore_2 = 65;
    int lstore_3 = 66;
    int fstore_0 = 67;
    int fstore_1 = 68;
    int fstore_2 = 69;
    int fstore_3 = 70;
    int dstore_0 = 71;
    int dstore_1 = 72;
    int dstore_2 = 73;
    int dstore_3 = 74;
    int astore_0 = 75;
    int astore_1 = 76;
    int astore_2 = 77;
    int astore_3 = 78;
    int iastore = 79;
    int lastore = 80;
    int fastore = 81;
    int dastore = 82;
    int aastore = 83;
    int bastore = 84;
    int castore = 85;
    int sastore = 86;
    int pop = 87;
    int pop2 = 88;
    int dup = 89;
    int dup_x1 = 90;
    int dup_x2 = 91;
    int dup2 = 92;
    int dup2_x1 = 93;
    int dup2_x2 = 94;
    int swap = 95;
    /**
     * Typed arithmetic runs in int, long, float, double order, so ladd, fadd and dadd are iadd +
     * 1, + 2 and + 3, and isub starts the next group at 100.
     */
    int iadd = 96;
    int ladd = 97;
    int fadd = 98;
    int dadd = 99;
    int isub = 100;
    int lsub = 101;
    int fsub = 102;
    int dsub = 103;
    int imul = 104;
    int lmul = 105;
    int fmul = 106;
    int dmul = 107;
    int idiv = 108;
    int ldiv = 109;
    int fdiv = 110;
    int ddiv = 111;
    int irem = 112;
    int lrem = 113;
    int frem = 114;
    int drem = 115;
    int ineg = 116;
    int lneg = 117;
    int fneg = 118;
    int dneg = 119;
    int ishl = 120;
    int lshl = 121;
    int ishr = 122;
    int lshr = 123;
    int iushr = 124;
    int lushr = 125;
    int iand = 126;
    int land = 127;
    int ior = 128;
    int lor = 129;
    int ixor = 130;
    int lxor = 131;
    /**
     * Carries a local variable index and a signed byte increment; after wide, both become two
     * bytes.
     */
    int iinc = 132;
    int i2l = 133;
    int i2f = 134;
    int i2d = 135;
    int l2i = 136;
    int l2f = 137;
    int l2d = 138;
    int f2i = 139;
    int f2l = 140;
    int f2d = 141;
    int d2i = 142;
    int d2l = 143;
    int d2f = 144;
    int i2b = 145;
    int i2c = 146;
    int i2s = 147;
    int lcmp = 148;
    /**
     * The l and g comparison forms differ only when an operand is NaN, where they push -1 and 1
     * respectively.
     */
    int fcmpl = 149;
    int fcmpg = 150;
    int dcmpl = 151;
    int dcmpg = 152;
    /**
     * Conditional branches and goto carry a signed two-byte offset measured from the address of
     * the branch opcode itself.
     */
    int ifeq = 153;
    int ifne = 154;
    int iflt = 155;
    int ifge = 156;
    int ifgt = 157;
    int ifle = 158;
    int if_icmpeq = 159;
    int if_icmpne = 160;
    int if_icmplt = 161;
    int if_icmpge = 162;
    int if_icmpgt = 163;
    int if_icmple = 164;
    int if_acmpeq = 165;
    int if_acmpne = 166;
    int Goto = 167;
    int jsr = 168;
    int ret = 169;
    /**
     * Both switch instructions are followed by zero to three padding bytes, so their operands
     * start at a multiple of four from the start of the method's code.
     */
    int tableswitch = 170;
    int lookupswitch = 171;
    int ireturn = 172;
    int lreturn = 173;
    int freturn = 174;
    int dreturn = 175;
    int areturn = 176;
    int Return = 177;
    int getstatic = 178;
    int putstatic = 179;
    int getfield = 180;
    int putfield = 181;
    int invokevirtual = 182;
    int invokespecial = 183;
    int invokestatic = 184;
    /**
     * Takes a two-byte index, a one-byte argument count and a zero byte; invokedynamic takes a
     * two-byte index and two zero bytes.
     */
    int invokeinterface = 185;
    int invokedynamic = 186;
    int New = 187;
    int newarray = 188;
    int anewarray = 189;
    int arraylength = 190;
    int athrow = 191;
    int checkcast = 192;
    int Instanceof = 193;
    int monitorenter = 194;
    int monitorexit = 195;
    /**
     * A prefix that widens the local index of the next load, store, ret or iinc instruction to two
     * bytes.
     */
    int wide = 196;
    int multianewarray = 197;
    int ifnull = 198;
    int ifnonnull = 199;
    /**
     * goto_w and jsr_w carry a four-byte signed offset instead of a two-byte one.
     */
    int goto_w = 200;
    int jsr_w = 201;

    /** Mnemonic of each opcode, indexed by opcode. */
    String[] opcNames = {
        "nop", "aconst_null", "iconst_m1", "iconst_0", "iconst_1", "iconst_2", "iconst_3",
        "iconst_4", "iconst_5", "lconst_0", "lconst_1", "fconst_0", "fconst_1", "fconst_2",
        "dconst_0", "dconst_1", "bipush", "sipush", "ldc", "ldc_w", "ldc2_w", "iload", "lload",
        "fload", "dload", "aload", "iload_0", "iload_1", "iload_2", "iload_3", "lload_0", "lload_1",
        "lload_2", "lload_3", "fload_0", "fload_1", "fload_2", "fload_3", "dload_0", "dload_1",
        "dload_2", "dload_3", "aload_0", "aload_1", "aload_2", "aload_3", "iaload", "laload",
        "faload", "daload", "aaload", "baload", "caload", "saload", "istore", "lstore", "fstore",
        "dstore", "astore", "istore_0", "istore_1", "istore_2", "istore_3", "lstore_0", "lstore_1",
        "lstore_2", "lstore_3", "fstore_0", "fstore_1", "fstore_2", "fstore_3", "dstore_0",
        "dstore_1", "dstore_2", "dstore_3", "astore_0", "astore_1", "astore_2", "astore_3",
        "iastore", "lastore", "fastore", "dastore", "aastore", "bastore", "castore", "sastore",
        "pop", "pop2", "dup", "dup_x1", "dup_x2", "dup2", "dup2_x1", "dup2_x2", "swap", "iadd",
        "ladd", "fadd", "dadd", "isub", "lsub", "fsub", "dsub", "imul", "lmul", "fmul", "dmul",
        "idiv", "ldiv", "fdiv", "ddiv", "irem", "lrem", "frem", "drem", "ineg", "lneg", "fneg",
        "dneg", "ishl", "lshl", "ishr", "lshr", "iushr", "lushr", "iand", "land", "ior", "lor",
        "ixor", "lxor", "iinc", "i2l", "i2f", "i2d", "l2i", "l2f", "l2d", "f2i", "f2l", "f2d",
        "d2i", "d2l", "d2f", "i2b", "i2c", "i2s", "lcmp", "fcmpl", "fcmpg", "dcmpl", "dcmpg",
        "ifeq", "ifne", "iflt", "ifge", "ifgt", "ifle", "if_icmpeq", "if_icmpne", "if_icmplt",
        "if_icmpge", "if_icmpgt", "if_icmple", "if_acmpeq", "if_acmpne", "goto", "jsr", "ret",
        "tableswitch", "lookupswitch", "ireturn", "lreturn", "freturn", "dreturn", "areturn",
        "return", "getstatic", "putstatic", "getfield", "putfield", "invokevirtual",
        "invokespecial", "invokestatic", "invokeinterface", "invokedynamic", "new", "newarray",
        "anewarray", "arraylength", "athrow", "checkcast", "instanceof", "monitorenter",
        "monitorexit", "wide", "multianewarray", "ifnull", "ifnonnull", "goto_w", "jsr_w"
    };
}
