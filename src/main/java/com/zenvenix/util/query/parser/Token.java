package com.zenvenix.util.query.parser;

/**
 * A token of a query expression. The parser links the tokens it reads through next.
 */
public class Token {
    /** One of the token kinds of Parser; 0 is the end of the input. */
    public int kind;
    /** The text of the token. */
    public String image;
    /** Line and column (both from 1) of the first character. */
    public int beginLine;
    public int beginColumn;
    /** The token after this one, once the parser has read it. */
    public Token next;

    public String toString() {
        return image;
    }
}
