/*
 * Checks Path, which reads an index key from an element through a field name or through a
 * no-argument method written with parentheses, and reports that key's type. It also checks
 * IndexDescriptorSet. A name the class does not have fails with IndexException as soon as the Path
 * is built.
 */
package com.zenvenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

/** An index key is read from each element through a Path over a field or a method. */
public class PathTest {

    public static class Item {
        public int id;
        private final String name;

        public Item(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    @Test
    public void keyIsReadThroughFieldOrMethodPath() {
        Path byId = new Path(Item.class, "id");
        Path byName = new Path(Item.class, "getName()");
        // A field of type int reports the primitive int class, not its wrapper.
        assertEquals(int.class, byId.getKeyType());
        // The int value comes back boxed, so it equals the Integer 7.
        assertEquals(7, byId.getKey(new Item(7, "a")));
        assertEquals(String.class, byName.getKeyType());
        assertEquals("b", byName.getKey(new Item(1, "b")));
        // OSTreeSet finds its index by an unchecked Path of the same class and path string.
        Path lookup = new Path(Item.class, "id", false);
        assertEquals(byId, lookup);
        assertEquals(byId.hashCode(), lookup.hashCode());
    }

    @Test
    public void retainingNoIndexDescriptorEmptiesTheSet() {
        IndexDescriptorSet set = new IndexDescriptorSet();
        set.add(new IndexDescriptor(new Path(Item.class, "id"), true, false));
        set.add(new IndexDescriptor(new Path(Item.class, "getName()"), false, true));
        set.add(new IndexDescriptor(new Path(Item.class, "getName()"), true, false));
        // Retaining nothing removes every descriptor, and the call returns true because the set
        // changed.
        assertTrue(set.retainAll(Collections.emptySet()));
        assertEquals(0, set.size());
    }

    @Test(expected = IndexException.class)
    public void nameTheClassLacksIsNoIndexPath() {
        new Path(Item.class, "weight");
    }
}
