package com.zenvenix.util.query.parser;

/**
 * A node of the syntax tree that Parser builds from a query expression. Names are not resolved
 * here: whether a name is a field of the element or a free variable is for the query compiler to
 * decide.
 */
public final class Node {
    /** A literal; value holds an Integer, Long, Float, Double, Character, String, Boolean or null. */
    public static final int LITERAL = 0;
    /** The element itself ("this"). */
    public static final int THIS = 1;
    /** name, or target.name: a field of the element or a free variable when target is null. */
    public static final int FIELD = 2;
    /** name(operands), or target.name(operands): a method of the element when target is null. */
    public static final int CALL = 3;
    /** op operands[0], op being Parser.NOT or Parser.MINUS. */
    public static final int UNARY = 4;
    /** operands[0] op operands[1], op being one of the binary operator kinds of Parser. */
    public static final int BINARY = 5;

    public final int kind;
    /** Operator token kind for UNARY and BINARY; else 0. */
    public final int op;
    public final String name;
    public final Object value;
    public final Node target;
    public final Node[] operands;
    /** The token the node stands on (literal, name, "this" or operator), for messages. */
    public final Token token;

    Node(int kind, int op, String name, Object value, Node target, Node[] operands, Token token) {
        this.kind = kind;
        this.op = op;
        this.name = name;
        this.value = value;
        this.target = target;
        this.operands = operands;
        this.token = token;
    }

    /**
     * Fully parenthesized prefix form, e.g. (|| a (&& b c)) for a || b && c. String and char
     * literals show in quotes.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        switch (kind) {
            case LITERAL:
                if (value instanceof String) {
                    sb.append('"').append(value).append('"');
                } else if (value instanceof Character) {
                    sb.append('\'').append(value).append('\'');
                } else {
                    sb.append(value);
                }
                break;
            case THIS:
                sb.append("this");
                break;
            case FIELD:
            case CALL:
                if (target != null) {
                    sb.append(target).append('.');
                }
                sb.append(name);
                if (kind == CALL) {
                    sb.append('(');
                    for (int i = 0; i < operands.length; i++) {
                        sb.append(i == 0 ? "" : ", ").append(operands[i]);
                    }
                    sb.append(')');
                }
                break;
            default:
                sb.append('(').append(Parser.tokenImage[op], 1, Parser.tokenImage[op].length() - 1);
                for (Node operand : operands) {
                    sb.append(' ').append(operand);
                }
                sb.append(')');
        }
        return sb.toString();
    }
}
