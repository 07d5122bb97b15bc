package com.zenvenix.util;

import java.util.NoSuchElementException;

/**
 * CharIterator over a String; reset lets one instance walk one key after another.
 */
class StringCharIterator extends CharIterator {
    private String string;
    private int pos;

    StringCharIterator(String s) {
	reset(s);
    }

    void reset(String s) {
	string = s;
	pos = 0;
    }

    public boolean hasNext() {
	return string != null && pos < string.length();
    }

    public char next() {
	if (!hasNext())
	    throw new NoSuchElementException();
	return string.charAt(pos++);
    }

    public boolean isNull() {
	return string == null;
    }
}
