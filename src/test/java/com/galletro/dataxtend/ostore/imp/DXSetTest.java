/*
 * Checks DXSet, a Set that compares members by identity and rejects null. Small sets keep members
 * in packed slots that shift down on removal. The iterator allows one remove per next. A set grown
 * to 250 members keeps every one through add, remove and clear.
 */
package com.galletro.dataxtend.ostore.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class DXSetTest {

	@Test
	public void inlineMembersAreComparedByIdentityAndStayPacked() {
		// new String gives two equal but distinct objects, so both adds succeed only because
		// membership is by identity.
		String one = new String("x"), other = new String("x");
		DXSet<Object> set = new DXSet<Object>();
		assertTrue(set.add(one));
		assertTrue(set.add(other));
		assertFalse(set.add(one));
		assertFalse(set.contains(new String("x")));
		Object c = new Object(), d = new Object();
		set.add(c);
		set.add(d);
		assertEquals(4, set.size());

		// removing the second slot shifts the later ones down
		assertTrue(set.remove(other));
		// The order after removal is one, c, d. The freed slot is closed by shifting the later
		// members down, not by moving the last member into the gap.
		assertEquals(List.of(one, c, d), new ArrayList<Object>(set));
		Iterator<Object> it = set.iterator();
		it.next();
		it.remove();
		assertSame(c, it.next());
		assertEquals(List.of(c, d), new ArrayList<Object>(set));
		try {
			// This removes c, the member the last next returned, which is why the fresh iterator
			// below starts at d. The second call has no new next and must throw.
			it.remove();
			it.remove();
			fail();
		} catch (IllegalStateException expected) {
		}
		// remove before next is refused and leaves the iteration intact
		Iterator<Object> fresh = set.iterator();
		try {
			fresh.remove();
			fail();
		} catch (IllegalStateException expected) {
		}
		assertSame(d, fresh.next());
		try {
			set.add(null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void growsIntoExternalSetsPastFourAndPastTwoHundredMembers() {
		List<Object> members = new ArrayList<Object>();
		for (int i = 0; i < 250; i++)
			members.add(new Object());
		// Starting from five members puts the set past four at construction. Adding all 250
		// afterwards repeats those five, and the repeats are refused, so the size ends at 250.
		DXSet<Object> set = new DXSet<Object>(members.subList(0, 5));
		assertEquals(5, set.size());
		for (Object o : members)
			set.add(o);
		assertEquals(250, set.size());
		assertTrue(set.containsAll(members));
		assertTrue(set.remove(members.get(0)));
		assertFalse(set.contains(members.get(0)));
		set.clear();
		assertTrue(set.isEmpty());
	}
}
