/*
 * Checks the query Parser directly through the Node tree it builds. It covers operator precedence,
 * seen both in Node fields and in the prefix form that toString prints, and the shape of a call on
 * a path with each kind of literal. It also checks that bad input throws ParseException with the
 * position of the failing token.
 */
package com.zenvenix.util.query.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ParserTest {

    private static Node parse(String s) throws ParseException {
        return new Parser(s).parse();
    }

    @Test
    public void andBindsTighterThanOr() throws ParseException {
        Node n = parse("a || b && c");
        assertEquals(Node.BINARY, n.kind);
        assertEquals(Parser.OR, n.op);
        assertEquals("a", n.operands[0].name);
        assertEquals(Parser.AND, n.operands[1].op);
        // toString prints each node in prefix form inside parentheses, so the string shows how
        // every operator grouped.
        assertEquals("(|| (&& (! a) (== b.c 1)) (< (+ x (* y 2)) 3))", parse("!a && b.c == 1 || x + y * 2 < 3").toString());
        assertEquals("(&& (|| a b) c)", parse("(a || b) && c").toString());
    }

    @Test
    public void pathsCallsAndLiterals() throws ParseException {
        // -2147483648 must parse as one int literal, although 2147483648 on its own is out of
        // range and fails below.
        Node n = parse("owner.items.contains(x, -2147483648, 5L, 1.5f, 'q', \"a\\\"b\", true, null)");
        assertEquals(Node.CALL, n.kind);
        assertEquals("contains", n.name);
        assertEquals("items", n.target.name);
        assertEquals("owner", n.target.target.name);
        // Operand 0 is the name x, not a literal, so the loop starts at 1.
        Object[] expected = {null, Integer.MIN_VALUE, 5L, 1.5f, 'q', "a\"b", Boolean.TRUE, null};
        for (int i = 1; i < expected.length; i++) {
            assertEquals(Node.LITERAL, n.operands[i].kind);
            assertEquals(expected[i], n.operands[i].value);
        }
        assertEquals(Node.THIS, parse("this").kind);
    }

    @Test
    public void syntaxErrorsThrowParseException() {
        String[] bad = {"a &&", "a.b == ", "(a", "f(a b", "a b", "\"open", "a # b", "2147483648"};
        for (String s : bad) {
            try {
                parse(s);
                fail("ParseException expected for " + s);
            } catch (ParseException expected) {
            }
        }
        try {
            parse("a == == b");
            fail();
        } catch (ParseException e) {
            // In JavaCC style currentToken is the last good token and next the failing one, here
            // the second == at column 6.
            assertEquals(6, e.currentToken.next.beginColumn);
            assertEquals(true, e.getMessage().startsWith("Encountered \"==\" at line 1, column 6."));
        }
    }
}
