/*
 * Tests Allocator on a free map held in memory, with 8-byte chunks. Allocations return byte
 * offsets rounded up to whole chunks. Search starts at the rover and moves on to other regions.
 * The space grows when no free run fits, using free chunks before the old end, and freeing past
 * the end is fatal.
 */
package com.zenvenix.imp.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvenix.FatalInternalException;

import org.junit.Test;

/** The data file allocator over its free map, kept in memory (no freemap file). */
public class AllocatorTest {

    private static Allocator allocator(int bytes) {
        // The 8 is the chunk size the tests rely on: a 10-byte request takes 16 bytes.
        return new Allocator(bytes, 8, false, null);
    }

    @Test
    public void allocationsRoundUpToChunksAndDoNotOverlap() {
        Allocator a = allocator(1024);
        assertEquals(1024, a.getSize());
        assertEquals(0, a.alloc(10));
        // 10 bytes round up to 16, so the next block starts at 16, and 8 more reach 24.
        assertEquals(16, a.alloc(8));
        assertEquals(24, a.getAllocated());
        assertFalse(a.checkFree(0, 24));
        assertTrue(a.checkFree(24, 1000));
    }

    @Test
    public void freedSpaceIsFoundFromTheRover() {
        Allocator a = allocator(1024);
        a.alloc(64);
        int middle = a.alloc(64);
        a.alloc(64);
        a.free(middle, 64);
        // middle is 64. The 32 bytes fit in the freed 64-byte hole, so allocated becomes 192 - 64
        // + 32 = 160.
        assertEquals(middle, a.alloc(32));
        assertEquals(160, a.getAllocated());
    }

    @Test
    public void growthUsesTheFreeChunksBeforeTheOldEnd() {
        Allocator a = allocator(1024);
        a.alloc(1000);
        // Only 24 bytes remain after the first 1000, too few for 64, so the space grows. The block
        // still starts at 1000, using the free chunks before the old end.
        assertEquals(1000, a.alloc(64));
        // 128 chunks grow by half to 192
        assertEquals(1536, a.getSize());
        assertEquals(1064, a.getAllocated());
    }

    @Test
    public void largeAllocationGrowsTheSpace() {
        Allocator a = allocator(1024);
        // 32768 * 8 = 262144 bytes, far more than 1024, so the space grows to hold the whole block
        // from offset 0.
        assertEquals(0, a.alloc(32768 * 8));
        assertEquals(32768 * 8, a.getAllocated());
        assertEquals(32768 * 8, a.alloc(8));
    }

    @Test
    public void searchGoesToOtherRegionsWhenTheRoversRegionIsFull() {
        // Two regions of 32768 chunks, 524288 bytes, filled completely by allocAll.
        Allocator a = allocator(2 * 32768 * 8);
        a.allocAll(2 * 32768 * 8);
        a.free(800, 80);
        // Moving the rover away from the freed hole makes the search leave the rover's full
        // region. The hole is found without growing the space.
        a.rover = 40000;
        assertEquals(800, a.alloc(80));
        assertEquals(2 * 32768 * 8, a.getSize());
        // Frees everything, leaving no bytes allocated.
        a.freeAll(0);
        assertEquals(0, a.getAllocated());
    }

    @Test(expected = FatalInternalException.class)
    public void freeingPastTheEndIsFatal() {
        // Offset 2048 is beyond the 1024-byte space.
        allocator(1024).free(2048, 8);
    }
}
