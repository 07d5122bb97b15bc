package com.zenvenix.tools;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * A histogram of object sizes by type name, filled while a segment is shown and printed by dump,
 * largest total first, followed by the totals.
 */
public class Accumulator {

    private final HashMap entries = new HashMap();

    /** Counts one object of the named type taking size bytes. */
    public void Accumulate(String name, int size) {
	AccumulatorEntry e = (AccumulatorEntry) entries.get(name);
	if (e == null) {
	    e = new AccumulatorEntry(name);
	    entries.put(name, e);
	}
	e.count++;
	e.bytes += size;
    }

    public void dump(PrintStream out) {
	ArrayList list = new ArrayList(entries.values());
	Collections.sort(list, new Comparator() {
	    public int compare(Object a, Object b) {
		AccumulatorEntry x = (AccumulatorEntry) a, y = (AccumulatorEntry) b;
		if (x.bytes != y.bytes) {
		    return x.bytes > y.bytes ? -1 : 1;
		}
		return x.name.compareTo(y.name);
	    }
	});
	out.println("\n     Count      Bytes  Type");
	int count = 0;
	long bytes = 0;
	for (int i = 0; i < list.size(); i++) {
	    AccumulatorEntry e = (AccumulatorEntry) list.get(i);
	    out.println(AccumulatorEntry.padOrTruncate(Integer.toString(e.count), 10, false)
			+ AccumulatorEntry.padOrTruncate(Long.toString(e.bytes), 11, false)
			+ "  " + e.name);
	    count += e.count;
	    bytes += e.bytes;
	}
	out.println(AccumulatorEntry.padOrTruncate(Integer.toString(count), 10, false)
		    + AccumulatorEntry.padOrTruncate(Long.toString(bytes), 11, false)
		    + "  Total");
    }
}
