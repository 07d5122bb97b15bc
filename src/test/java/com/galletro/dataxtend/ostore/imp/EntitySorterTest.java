package com.galletro.dataxtend.ostore.imp;

import static org.junit.Assert.assertEquals;

import com.galletro.dataxtend.ostore.IPersistentEntity;
import com.galletro.dataxtend.ostore.TestEntity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class EntitySorterTest {

	private static List<Object> keys(EntitySorter sorter) {
		List<Object> keys = new ArrayList<Object>();
		for (IPersistentEntity e : sorter)
			keys.add(e.dxGetPrimaryKey());
		return keys;
	}

	@Test
	public void referringEntitiesComeBeforeTheirTargets() {
		// e0 -> e1 -> ... -> e39, inserted from the end so each goes before the head;
		// the halving orders run out of room and the list is renumbered on the way.
		TestEntity[] chain = new TestEntity[40];
		for (int i = chain.length - 1; i >= 0; i--) {
			chain[i] = new TestEntity(i);
			if (i + 1 < chain.length)
				chain[i].targets.add(chain[i + 1]);
		}
		Set<TestEntity> set = new LinkedHashSet<TestEntity>();
		for (int i = chain.length - 1; i >= 0; i--)
			set.add(chain[i]);
		EntitySorter sorter = new EntitySorter(set);
		List<Object> expected = new ArrayList<Object>();
		for (int i = 0; i < chain.length; i++)
			expected.add(i);
		assertEquals(expected, keys(sorter));

		// a target met first is placed on its own, its referrer is put in front of it;
		// targets outside the set and null targets are ignored
		TestEntity a = new TestEntity("a"), b = new TestEntity("b"), c = new TestEntity("c");
		a.targets.add(b);
		b.targets.add(c);
		b.targets.add(null);
		c.targets.add(new TestEntity("outside"));
		Set<TestEntity> abc = new LinkedHashSet<TestEntity>();
		abc.add(b);
		abc.add(c);
		abc.add(a);
		sorter = new EntitySorter(abc);
		assertEquals(3, sorter.size());
		assertEquals(List.of("a", "b", "c"), keys(sorter));
	}

	@Test
	public void cyclesAreBrokenAndEachEntityAppearsOnce() {
		TestEntity a = new TestEntity("a"), b = new TestEntity("b"), c = new TestEntity("c"), d = new TestEntity("d");
		a.targets.add(b);
		b.targets.add(c);
		c.targets.add(a);
		d.targets.add(a);
		Set<TestEntity> set = new LinkedHashSet<TestEntity>();
		set.add(d);
		set.add(b);
		set.add(a);
		set.add(c);
		List<Object> keys = keys(new EntitySorter(set));
		assertEquals(4, keys.size());
		assertEquals(4, new LinkedHashSet<Object>(keys).size());
		// d refers into the cycle and nothing refers to d
		assertEquals("d", keys.get(0));
	}
}
