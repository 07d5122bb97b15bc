package com.zenvenix.imp.pro;

import com.zenvenix.FatalInternalException;
import com.zenvenix.imp.Utilities;

import java.util.Properties;

/**
 * Manage allocations from a space ranging from 
 * offset 0 -> nChunks sized chunk allocations.  Allocations are
 * first-fit searches from a roving pointer.
 *
 * allocOrFree merely marks or unmarks the chunk range indicated.
 * freeAll clears all the allocated bits, and allocAll sets all the
 * bits for the size given.  In both of these operations the rover
 * is reset to 0.
 *
 * Grow extends the space to at least the requested end, and by at
 * least half of its current size, up to the maximum database size.
 */
public class Allocator extends Freemap {

    public int chunkSize;  // must be a power of 2
    public int chunkWidth; // 2**chunkWidth = chunkSize
    public int chunkMask;  // 2**chunkWidth - 1, for alignment, etc
    /**
     * Kept in chunks, not bytes. The search for free space starts here.
     */
    public int rover;      // current location in the database, in chunks

    /**
     * begin saves the rover and abort restores it, so an aborted transaction does not move the
     * search position.
     */
    private int oldRover;  // saved for abort

    /**
     * Count allocations, broken down by how the allocation was completed.
     */
    private int countFrees = 0;
    private int countAllocations = 0;
    private int countAllocationsInsideRegion = 0;
    private int countAllocationsOutsideRegion = 0;
    private int countAllocationsWithGrowth = 0;
    private int countLargeAllocations = 0;
    private int countLargeAllocationsWithGrowth = 0;

    /**
     * Count bytes allocated
     */
    private int countBytesAllocated = 0;

    /**
     * Maximum chunks
     */
    private int maxFileSizeChunks;

    /**
     * Constructor.  'size' is the initial size of this allocator
     * 'chunkSize' is the grain of allocations handled.
     */
    public Allocator(int size, int chunkSize, boolean autogrow,
		     ObjectTable.CachedFreemap freemap)
    {
	super(checkSizes(size, chunkSize), autogrow, freemap);
	this.chunkSize = chunkSize;

	// Initialize the chunkwidth
	for (int i = chunkSize; i > 1; i >>= 1) {
	    // chunkWidth ends as log2(chunkSize). For example, 4096 gives width 12 and mask 4095.
	    chunkWidth++;
	}
        chunkMask = (1 << chunkWidth) - 1;
	// Keeps byte offsets within int range. For example, width 12 gives 524287 chunks. Each
	// allocator keeps its own limit, matching its own chunk width.
	maxFileSizeChunks = Integer.MAX_VALUE >> chunkWidth;
    }

    void begin() {
	oldRover = rover;
    	super.begin();
    }

    void abort() {
    	rover = oldRover;
    	super.abort();
    }

    /**
     * Allocate alignment defaults to the chunkSize
     */
    public int alloc(int size) {
	return alloc(size, chunkSize);
    }

    /**
     *  Alloc using first fit from the current rover.
     */
    public int alloc(int size, int alignment) {
	if (size <= 0) {
	    throw new FatalInternalException("Invalid size: " + size);
	}
	if (alignment == 0) {
	    alignment = 1;
	}
	alignment = 1; // the requested alignment is not used
	countAllocations++;
	countBytesAllocated += size;
	int alignmentMask = alignment - 1;
	if (alignment < 0 || (alignment & alignmentMask) != 0) {
	    throw new FatalInternalException("Invalid alignment: " + chunkSize);
	}
	size = (size + chunkMask) >> chunkWidth;
	// Sizes round up to whole chunks. For example, 5000 bytes with 4096-byte chunks needs 2
	// chunks. With alignment 1, init becomes 1 and alignmentMask becomes 0.
	int init = 
	    ((alignment + chunkMask) >>chunkWidth);  // alignment in chunks
	alignmentMask >>= chunkWidth;

	// Search tables also store in chunks
	boolean useSOIBuffers = (super.freemapLength*8 > 32768);
	int ret;
	// Requests of 32768 chunks or more go to largeAlloc. The database-wide search is tried only
	// when freemapLength*8 exceeds 32768.
	if (size < 32768) {
	    ret = nextFreeInRegion(rover, size, init);

	    // Special buffering works for large databases.
	    if (ret < 0) {
		if (useSOIBuffers) {
		    ret = nextFreeInDatabase(size, init);
		}
		if (ret < 0) {
		    // All so bad that we must grow
		    int last = nChunks;
		    // With init 1, the new block starts at the old end of the space.
		    ret = ((last + alignmentMask) / init) * init;
		    grow(ret, size);
		    countAllocationsWithGrowth++;

		    // Free chunks just before the old end are used first. For example, with nChunks 100
		    // and the last 3 free, a 5-chunk request starts at 97.
		    int filler =
			countFreeBitsBackwards(ret - 1);
		    if (filler >= init) {
			ret = 
			    ((ret - filler + alignmentMask) / init) * init;
		    }
		} else {
		    countAllocationsOutsideRegion++;
		}
		// Fall through to the allocOrFree
	    } else {
		countAllocationsInsideRegion++;
	    }
	} else {
	    ret = largeAlloc(size);
	    if (ret < 0) {
		countLargeAllocationsWithGrowth++;
		int oldnChunks = ret = this.nChunks;
		grow(oldnChunks, size);
		int filler = countFreeBitsBackwards(ret - 1);
		if (filler >= init) {
		    ret -= filler;
		}
	    } else {
		countLargeAllocations++;
	    }
	}
	// Marks the block before the rover moves past it.
	super.allocOrFree(ret, size, true);
	// New place to steal from.
	rover = ret + size;

	// Reset the rover if we go past the region
	if (rover >= this.nChunks) {
	    // A rover at or past the end wraps to the start.
	    rover = 0;
	}

	if ((ret & alignmentMask) != 0) {
	    throw new FatalInternalException("improper alignment: " + ret + " " + init);
	}

	// Callers get a byte offset.
	return ret << chunkWidth;

    }
    
    /**
     * Allocate space at a particular offset.
     */
    public void allocAt(int offset, int extent) {
	allocOrFree(offset, extent, true);
    }
    
    public void allocAll(int newSize) {
	if (newSize < 0) {
	    throw new FatalInternalException("Invalid newSize: " + newSize);
	}
	// Bytes round up to whole chunks.
	newSize = newSize + chunkMask >> chunkWidth;
	allocOrFreeAll(newSize, true);
	rover = 0;
    }
    
    public void free(int offset, int extent) {
	countFrees++;
	this.allocOrFree(offset, extent, false);
	if ((offset >> chunkWidth) < rover) {
	    rover = offset >> chunkWidth;
	}
    }
    
    public void freeAll(int newSize) {
	allocOrFreeAll(goodSize(0, newSize + chunkMask >> chunkWidth), false);
	rover = 0;
    }
    
    public int getSize() {
	return this.nChunks << chunkWidth;
    }
    
    public int getAllocated() {
	return this.nAllocatedChunks << chunkWidth;
    }
    
    public int getFree() {
	return (this.nChunks - nAllocatedChunks) << chunkWidth;
    }
    

    /**
     * offset must be non-negative and chunk-aligned. extent is in bytes and rounds up to chunks.
     * Allocating past the end grows the space first; freeing past the end is fatal.
     */
    protected void allocOrFree(int offset, int extent, boolean allocate) {
	int oldOffset = offset;
	offset = offset >> chunkWidth;
	if (oldOffset < 0 || oldOffset != offset << chunkWidth) {
	    throw new FatalInternalException("Invalid offset: " + oldOffset);
	}
	if (extent <= 0) {
	    throw new FatalInternalException("Invalid size: " + extent);
	}

	extent = extent + chunkMask >> chunkWidth;
	if (offset + extent > this.nChunks) {
	    if (!allocate) {
		throw new FatalInternalException(
			"Attempt to free already free space.");
	    }
	    grow(offset, extent);
	}

	super.allocOrFree(offset, extent, allocate);
    }

    public boolean getChunk(int position) {
	// position is a byte offset.
	return super.getChunk(position >> chunkWidth);
    }
    
    private static int checkSizes(int size, int chunkSize) {
        if (size <= 0) {
            throw new FatalInternalException("Invalid initial size: " + size);
        }
        if (chunkSize <= 0 || (chunkSize & (chunkSize - 1)) != 0) {
             throw new FatalInternalException("Invalid chunk size: " + chunkSize);
        }
        return (size + chunkSize - 1) / chunkSize;
    }

    // grows to at least offset + size chunks
    protected void grow(int offset, int size) {
	super.grow(goodSize(offset, size));
    }

    private int goodSize(int offset, int size) {
	// The sum is done in long, so an int overflow cannot slip past the limit.
	long l = (long)offset + (long)size;
	if (l > maxFileSizeChunks) {
	    throw new FatalInternalException(
		"Attempt to grow past the maximum database size of " +
		(maxFileSizeChunks << chunkWidth));
	}
	int needed = (int)l;
	// The space never shrinks. If it is already big enough, its size is kept.
	if (needed <= this.nChunks) {
	    return this.nChunks;
	}
	// Growth is at least half the current size, capped at the maximum. For example, with 1000
	// chunks, a need of 1100 gives 1500 and a need of 2000 gives 2000.
	l = (long)this.nChunks + (this.nChunks >> 1);
	if (l > maxFileSizeChunks) {
	    return maxFileSizeChunks;
	}
	return Math.max(needed, (int)l);
    }

    public boolean checkFree(int offset, int extent) {
	int bitIndex = offset >> chunkWidth;
	int bitCount = (extent + chunkSize - 1) >> chunkWidth;
	// Returns false at the first allocated chunk. A zero extent is free.
	while (bitCount-- > 0) {
	    if (super.getChunk(bitIndex++)) {
		return false;
	    }
	}
	return true;
    }

    public void getCounters(Properties p, boolean reset) {
	super.getCounters(p, reset);
	StringBuffer b = new StringBuffer(
	    "com.zenvenix.imp.pro.Allocator.count");
	Utilities.putIntegerProperty(p, b, "Allocations", countAllocations);
	Utilities.putIntegerProperty(p, b, "Frees", countFrees);
	Utilities.putIntegerProperty(p, b, "AllocationsInsideRegion", countAllocationsInsideRegion);
	Utilities.putIntegerProperty(p, b, "AllocationsOutsideRegion", countAllocationsOutsideRegion);
	Utilities.putIntegerProperty(p, b, "AllocationsWithGrowth", countAllocationsWithGrowth);
	Utilities.putIntegerProperty(p, b, "LargeAllocations", countLargeAllocations);
	Utilities.putIntegerProperty(p, b, "LargeAllocationsWithGrowth", countLargeAllocationsWithGrowth);
	Utilities.putIntegerProperty(p, b, "BytesAllocated", countBytesAllocated);
	// Counters are reported before they are reset.
	if (reset) {
	    countAllocations = 0;
	    countFrees = 0;
	    countAllocationsInsideRegion = 0;
	    countAllocationsOutsideRegion = 0;
	    countAllocationsWithGrowth = 0;
	    countLargeAllocations = 0;
	    countLargeAllocationsWithGrowth = 0;
	    countBytesAllocated = 0;
	}
    }
}
