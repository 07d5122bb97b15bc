/*
 * Tokenizer for query strings. Each call to next skips whitespace, classifies the token starting
 * at the current position, and leaves curTokenStart and curPosition around it. The getters then
 * report that token's text, bounds and kind. Characters it cannot classify, or an unclosed string,
 * raise InvalidQueryStringException.
 */
package com.zenvenix.coll.imp;

import com.zenvenix.coll.InvalidQueryStringException;

public class QueryScan implements QueryConstants {

    public QueryScan(String queryBody) {
        query = queryBody;
        curPosition = 0;
        // A null queryBody fails here with a NullPointerException. Until next is called, the
        // current token is TK_END.
        maxPosition = queryBody.length();
        curTokenType = TK_END;
    }

    public String getToken() {
        // Gives a readable placeholder at end of input instead of a substring. It is also correct
        // before the first next, when curTokenStart has not yet been set.
        switch (curTokenType) {
            case TK_END: return "end of string";
            default: return query.substring(curTokenStart, curPosition);
        }
    }

    public int getTokenEnd() {
        return curPosition;
    }

    public int getTokenStart() {
        return curTokenStart;
    }

    public int getTokenType() {
        return curTokenType;
    }
    
    public int next() {
        while (curPosition < maxPosition &&
               whitespace.indexOf(query.charAt(curPosition)) >= 0)
            ++curPosition;

        // Once the end is reached, every further call keeps returning TK_END.
        if (curPosition >= maxPosition) {
            curTokenType = TK_END;
            return TK_END;
        }

        curTokenStart = curPosition;

        // Two-character operators are tested before single characters, so ">=" is one relational
        // token rather than ">" followed by an unrecognized "=". A lone "=" or "&" reaches the
        // final branch and is rejected.
        if (query.regionMatches(curPosition, "==", 0, 2) ||
                query.regionMatches(curPosition, "!=", 0, 2)) {
            curTokenType = TK_EQUALITY;
            curPosition += 2;
        } else if (query.regionMatches(curPosition, ">=", 0, 2) ||
                query.regionMatches(curPosition, "<=", 0, 2)) {
            curTokenType = TK_RELATIONAL;
            curPosition += 2;
        } else if (query.regionMatches(curPosition, "&&", 0, 2) ||
                query.regionMatches(curPosition, "||", 0, 2)) {
            curTokenType = TK_LOGICAL_BINARY;
            curPosition += 2;
        } else {
            char ch = query.charAt(curPosition);
            if (ch == '>' || ch == '<') {
                curTokenType = TK_RELATIONAL;
                ++curPosition;
            } else if (ch == '(') {
                curTokenType = TK_OPEN_PAREN;
                ++curPosition;
            } else if (ch == ')') {
                curTokenType = TK_CLOSE_PAREN;
                ++curPosition;
            } else if (ch == '!') {
                curTokenType = TK_LOGICAL_UNARY;
                ++curPosition;
            } else if (ch == '.') {
                curTokenType = TK_DOT;
                ++curPosition;
            } else if (ch == '\"') {
                curTokenType = TK_STRING;
                // The token runs from the opening quote through the next quote, both included;
                // there is no escape handling. If no closing quote exists, the error reports the
                // opening quote's position, because curPosition has not moved.
                int close = query.indexOf('\"', curPosition + 1);
                if (close == -1)
                    throwInvalid("Unmatched double-quote");
                else
                    curPosition = close + 1;
            } else if (Character.isDigit(ch)) {
                // Only unsigned decimal digits are read. In "-5", the "-" is an unrecognized
                // character.
                curTokenType = TK_INTEGER;
                ++curPosition;
                while (curPosition < maxPosition) {
                    ch = query.charAt(curPosition);
                    if (!Character.isDigit(ch))
                        break;
                    else
                        ++curPosition;
                }
            } else if (Character.isJavaIdentifierStart(ch)) {
                curTokenType = TK_IDENTIFIER;
                ++curPosition;
                // Later characters may be digits or identifier-start characters, so letters, "_"
                // and "$" continue a name. Other characters end it; for example, "a1.b" scans as
                // "a1", then ".", then "b".
                while (curPosition < maxPosition) {
                    ch = query.charAt(curPosition);
                    if (Character.isDigit(ch))
                        ;
                    else if (Character.isJavaIdentifierStart(ch))
                        ;
                    else
                        break;
                    ++curPosition;
                }
            } else {
                throwInvalid("Unrecognized character");
            }
        }

        return curTokenType;
    }

    /**
     * The reported location is curPosition at the moment of failure, which is where the bad
     * character or opening quote begins.
     */
    private void throwInvalid(String explanation) {
        throw new InvalidQueryStringException(
            "Invalid query string: " +
            explanation + " at location " + curPosition +
            " in " +
            query);
    }

    // Syntax Scanner State Variables

    private String query;
    private int curPosition;
    private int maxPosition;
    private int curTokenType;
    private int curTokenStart;

    // Basic Textual Scanner Attributes

    private static String whitespace = " \t\n\r";

}
