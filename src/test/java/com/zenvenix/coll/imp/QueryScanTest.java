/*
 * Checks QueryScan, the tokenizer for query strings. next advances to the following token and
 * returns its kind; getToken, getTokenType, getTokenStart and getTokenEnd describe the current
 * token; TK_END marks the end of input. Bad characters and an unmatched quote make next throw
 * InvalidQueryStringException with a zero-based location.
 */
package com.zenvenix.coll.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zenvenix.coll.InvalidQueryStringException;
import org.junit.Test;

public class QueryScanTest implements QueryConstants {

    /**
     * Renders each token as kind[text], dropping the first three characters of each kind name;
     * spaces, tabs and newlines only separate tokens.
     */
    private static String scanAll(String query) {
        QueryScan scan = new QueryScan(query);
        StringBuilder sb = new StringBuilder();
        while (scan.next() != TK_END)
            sb.append(tokenKindNames[scan.getTokenType()].substring(3)).append('[').append(scan.getToken()).append("] ");
        return sb.toString().trim();
    }

    @Test
    public void tokensOfAQuery() {
        assertEquals("IDENTIFIER[a_1] DOT[.] IDENTIFIER[$b] RELATIONAL[>=] INTEGER[10] LOGICAL_BINARY[&&] "
                     + "LOGICAL_UNARY[!] OPEN_PAREN[(] IDENTIFIER[x] EQUALITY[!=] STRING[\"s t\"] CLOSE_PAREN[)] "
                     + "LOGICAL_BINARY[||] IDENTIFIER[y] RELATIONAL[<] INTEGER[2]",
                     scanAll(" a_1.$b>=10\t&& !(x != \"s t\")\n|| y<2"));
        QueryScan scan = new QueryScan("ab == 7");
        // Before the first next, the current token is the end marker, whose text is end of string.
        assertEquals("end of string", scan.getToken());
        scan.next();
        scan.next();
        // After two next calls the current token is the == of ab == 7, from offset 3 up to the
        // exclusive end 5.
        assertEquals(3, scan.getTokenStart());
        assertEquals(5, scan.getTokenEnd());
    }

    @Test
    public void invalidCharactersAndUnmatchedQuote() {
        // A lone = or & and a minus sign before a number are not recognized. The location is the
        // offset of the offending character: 5 for the minus in a == -1 and 5 for the opening
        // quote.
        String[][] bad = {
            {"a = 1", "Invalid query string: Unrecognized character at location 2 in a = 1"},
            {"a & b", "Invalid query string: Unrecognized character at location 2 in a & b"},
            {"a == -1", "Invalid query string: Unrecognized character at location 5 in a == -1"},
            {"s == \"abc", "Invalid query string: Unmatched double-quote at location 5 in s == \"abc"}};
        for (String[] b : bad) {
            QueryScan scan = new QueryScan(b[0]);
            try {
                while (scan.next() != TK_END)
                    ;
                fail(b[0]);
            } catch (InvalidQueryStringException e) {
                assertEquals(b[1], e.getMessage());
            }
        }
    }
}
