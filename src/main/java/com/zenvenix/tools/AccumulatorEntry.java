package com.zenvenix.tools;

/**
 * One line of an Accumulator: a type name with the number of objects and the bytes counted for it.
 */
public class AccumulatorEntry {

    final String name;
    int count;
    long bytes;

    AccumulatorEntry(String name) {
	this.name = name;
    }

    /**
     * Fits s to width characters: longer text is cut, shorter text is padded with spaces on the
     * right (left aligned) or on the left.
     */
    public static String padOrTruncate(String s, int width, boolean leftAlign) {
	if (s.length() >= width) {
	    return s.substring(0, width);
	}
	StringBuffer b = new StringBuffer(width);
	if (leftAlign) {
	    b.append(s);
	}
	for (int i = s.length(); i < width; i++) {
	    b.append(' ');
	}
	if (!leftAlign) {
	    b.append(s);
	}
	return b.toString();
    }
}
