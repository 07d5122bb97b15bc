package com.zenvenix.imp.pro;

import com.zenvenix.FatalInternalException;
import com.zenvenix.imp.Utilities;

import java.io.IOException;
import java.util.Properties;

/**
 * The free-space bitmap of the data file: one bit per chunk, set when the chunk is allocated. The
 * bitmap lies in the freemap file after its 512 byte header; it is read on first use and the
 * changed bytes go back to the file in flushBuffer. Chunks are grouped in regions of
 * REGION_CHUNKS, and freespaceIndex holds the free chunk count of each region so that the
 * database-wide search skips full regions. Without a file the bitmap lives in memory only.
 */
public class Freemap {

    /** Chunks per region; one region is one page (4096 bytes) of bitmap. */
    static final int REGION_CHUNKS = 32768;
    private static final int BITMAP_OFFSET = 512;

    public int nChunks;
    public int nAllocatedChunks;
    /** Length of the bitmap in bytes. */
    public int freemapLength;
    /** Free chunks per region. */
    public int[] freespaceIndex;
    public int freespaceIndexLength;
    /** Region where the database-wide search starts. */
    public int regionRover;

    private final boolean autogrow;
    private final ObjectTable.CachedFreemap file;
    private byte[] bits;
    private int dirtyLow = Integer.MAX_VALUE;
    private int dirtyHigh = -1;
    private int oldRegionRover;

    private int countGrows = 0;
    private int countRegionSearches = 0;
    private int countDatabaseSearches = 0;
    private int countLargeSearches = 0;

    public Freemap(int nChunks, boolean autogrow, ObjectTable.CachedFreemap file) {
	if (nChunks < 0) {
	    throw new FatalInternalException("Invalid free map size: " + nChunks);
	}
	this.autogrow = autogrow;
	this.file = file;
	this.nChunks = nChunks;
	freemapLength = (nChunks + 7) >> 3;
	freespaceIndexLength = regions(nChunks);
	freespaceIndex = new int[freespaceIndexLength];
	for (int r = 0; r < freespaceIndexLength; r++) {
	    freespaceIndex[r] = regionEnd(r) - r * REGION_CHUNKS;
	}
    }

    void begin() {
	oldRegionRover = regionRover;
    }

    void abort() {
	regionRover = oldRegionRover;
    }

    private static int regions(int chunks) {
	return (int)(((long)chunks + REGION_CHUNKS - 1) / REGION_CHUNKS);
    }

    private int regionEnd(int region) {
	return (int)Math.min((long)nChunks, (long)(region + 1) * REGION_CHUNKS);
    }

    /** The bitmap, read from the file at its first use. */
    private byte[] bitmap() {
	if (bits == null) {
	    byte[] b = new byte[freemapLength];
	    if (file != null) {
		try {
		    file.seek(BITMAP_OFFSET);
		    int done = 0;
		    while (done < b.length) {
			int n = file.read(b, done, b.length - done);
			if (n <= 0) break; // past the end of the file the chunks are free
			done += n;
		    }
		} catch (IOException e) {
		    throw new FatalInternalException("IOException: " + e + " while reading freemap.");
		}
	    }
	    bits = b;
	}
	return bits;
    }

    private boolean bit(int chunk) {
	return (bitmap()[chunk >> 3] & (1 << (chunk & 7))) != 0;
    }

    private void markDirty(int lowByte, int highByte) {
	dirtyLow = Math.min(dirtyLow, lowByte);
	dirtyHigh = Math.max(dirtyHigh, highByte);
    }

    public boolean getChunk(int chunk) {
	return chunk >= 0 && chunk < nChunks && bit(chunk);
    }

    /** Grows the map to newNChunks chunks; the new chunks are free. */
    protected void grow(int newNChunks) {
	if (newNChunks <= nChunks) {
	    return;
	}
	byte[] b = bitmap();
	int newLength = (newNChunks + 7) >> 3;
	if (newLength > b.length) {
	    byte[] nb = new byte[Math.max(newLength, b.length + (b.length >> 1))];
	    System.arraycopy(b, 0, nb, 0, freemapLength);
	    bits = nb;
	}
	// The file may hold the old freespace index where the bitmap now extends.
	markDirty(freemapLength, newLength - 1);

	int newRegions = regions(newNChunks);
	if (newRegions > freespaceIndex.length) {
	    int[] ni = new int[newRegions];
	    System.arraycopy(freespaceIndex, 0, ni, 0, freespaceIndexLength);
	    freespaceIndex = ni;
	}
	for (int r = nChunks / REGION_CHUNKS; r < newRegions; r++) {
	    int lo = Math.max(nChunks, r * REGION_CHUNKS);
	    int hi = (int)Math.min((long)newNChunks, (long)(r + 1) * REGION_CHUNKS);
	    if (r >= freespaceIndexLength) {
		freespaceIndex[r] = 0;
	    }
	    freespaceIndex[r] += hi - lo;
	}
	nChunks = newNChunks;
	freemapLength = newLength;
	freespaceIndexLength = newRegions;
	countGrows++;
    }

    /** Marks (allocate) or clears count chunks from first. */
    protected void allocOrFree(int first, int count, boolean allocate) {
	if (first < 0 || count < 0) {
	    throw new FatalInternalException("Invalid chunk range: " + first + " " + count);
	}
	long end = (long)first + count;
	if (end > nChunks) {
	    if (!autogrow) {
		throw new FatalInternalException("Chunks " + first + " to " + end
						 + " lie past the end of the free map (" + nChunks + ")");
	    }
	    grow((int)end);
	}
	setRange(first, (int)end, allocate);
    }

    private void setRange(int first, int end, boolean allocate) {
	if (first >= end) {
	    return;
	}
	byte[] b = bitmap();
	int i = first;
	while (i < end) {
	    int region = i / REGION_CHUNKS;
	    int stop = Math.min(end, (region + 1) * REGION_CHUNKS);
	    int changed = 0;
	    while (i < stop) {
		int index = i >> 3;
		if ((i & 7) == 0 && stop - i >= 8) {
		    // whole byte
		    int set = Integer.bitCount(b[index] & 0xFF);
		    changed += allocate ? 8 - set : set;
		    b[index] = allocate ? (byte)0xFF : 0;
		    i += 8;
		} else {
		    int mask = 1 << (i & 7);
		    if (((b[index] & mask) != 0) != allocate) {
			b[index] ^= mask;
			changed++;
		    }
		    i++;
		}
	    }
	    freespaceIndex[region] += allocate ? -changed : changed;
	    nAllocatedChunks += allocate ? changed : -changed;
	}
	markDirty(first >> 3, (end - 1) >> 3);
    }

    /**
     * Allocate marks chunks 0 to n-1, growing to n if needed; free clears every chunk. The map is
     * rebuilt whole, with its index and counts, so this also repairs a map read from a header that
     * needed recovery.
     */
    protected void allocOrFreeAll(int n, boolean allocate) {
	int chunks = Math.max(Math.max(n, nChunks), 0);
	int length = (chunks + 7) >> 3;
	byte[] b = new byte[length];
	if (allocate) {
	    if (nChunks > n) {
		byte[] old = bitmap();
		System.arraycopy(old, 0, b, 0, Math.min(old.length, length));
	    }
	    for (int i = 0; i < n; i++) {
		b[i >> 3] |= (byte)(1 << (i & 7));
	    }
	}
	bits = b;
	nChunks = chunks;
	freemapLength = length;
	freespaceIndexLength = regions(chunks);
	freespaceIndex = new int[freespaceIndexLength];
	nAllocatedChunks = 0;
	for (int r = 0; r < freespaceIndexLength; r++) {
	    int used = 0;
	    for (int i = r * REGION_CHUNKS; i < regionEnd(r); i++) {
		if ((b[i >> 3] & (1 << (i & 7))) != 0) used++;
	    }
	    freespaceIndex[r] = regionEnd(r) - r * REGION_CHUNKS - used;
	    nAllocatedChunks += used;
	}
	dirtyLow = 0;
	dirtyHigh = length - 1;
	regionRover = 0;
    }

    /** First fit for size free chunks starting at a multiple of init in [from, to). */
    private int findRun(int from, int to, int size, int init) {
	byte[] b = bitmap();
	int i = Math.max(from, 0);
	while (i < to) {
	    if ((i & 7) == 0 && b[i >> 3] == (byte)0xFF) {
		i += 8;
		continue;
	    }
	    int start = ((i + init - 1) / init) * init;
	    if (start >= to || (long)start + size > nChunks) {
		return -1;
	    }
	    int j = start;
	    while (j < start + size && !bit(j)) {
		j++;
	    }
	    if (j == start + size) {
		return start;
	    }
	    i = j + 1;
	}
	return -1;
    }

    /**
     * Searches the region holding rover, from rover to the region's end and then from its start.
     * Returns the first chunk of the run, or -1.
     */
    protected int nextFreeInRegion(int rover, int size, int init) {
	countRegionSearches++;
	if (nChunks == 0) {
	    return -1;
	}
	if (rover < 0 || rover >= nChunks) {
	    rover = 0;
	}
	int regionStart = (rover / REGION_CHUNKS) * REGION_CHUNKS;
	int ret = findRun(rover, regionEnd(rover / REGION_CHUNKS), size, init);
	if (ret < 0) {
	    ret = findRun(regionStart, rover, size, init);
	}
	return ret;
    }

    /**
     * Searches every region with enough free chunks, starting at regionRover. Returns the first
     * chunk of the run, or -1.
     */
    protected int nextFreeInDatabase(int size, int init) {
	countDatabaseSearches++;
	for (int k = 0; k < freespaceIndexLength; k++) {
	    int r = (regionRover + k) % freespaceIndexLength;
	    if (freespaceIndex[r] < size) {
		continue;
	    }
	    int ret = findRun(r * REGION_CHUNKS, regionEnd(r), size, init);
	    if (ret >= 0) {
		regionRover = r;
		return ret;
	    }
	}
	return -1;
    }

    /** First fit for a run of at least a region, over the whole map. Returns -1 if none. */
    protected int largeAlloc(int size) {
	countLargeSearches++;
	return findRun(0, nChunks, size, 1);
    }

    /** The number of free chunks ending at chunk, going down. */
    protected int countFreeBitsBackwards(int chunk) {
	int count = 0;
	for (int i = Math.min(chunk, nChunks - 1); i >= 0 && !bit(i); i--) {
	    count++;
	}
	return count;
    }

    /** Writes the changed bitmap bytes to the freemap file. */
    void flushBuffer() {
	if (bits != null && dirtyHigh >= dirtyLow && file != null) {
	    try {
		file.seek(BITMAP_OFFSET + dirtyLow);
		file.write(bits, dirtyLow, dirtyHigh - dirtyLow + 1);
	    } catch (IOException e) {
		throw new FatalInternalException("IOException: " + e + " while writing freemap.");
	    }
	}
	dirtyLow = Integer.MAX_VALUE;
	dirtyHigh = -1;
    }

    /** Drops the bitmap; changes not yet flushed by a commit are discarded. */
    void close() {
	bits = null;
	dirtyLow = Integer.MAX_VALUE;
	dirtyHigh = -1;
    }

    public void getCounters(Properties p, boolean reset) {
	StringBuffer b = new StringBuffer("com.zenvenix.imp.pro.Freemap.count");
	Utilities.putIntegerProperty(p, b, "Grows", countGrows);
	Utilities.putIntegerProperty(p, b, "RegionSearches", countRegionSearches);
	Utilities.putIntegerProperty(p, b, "DatabaseSearches", countDatabaseSearches);
	Utilities.putIntegerProperty(p, b, "LargeSearches", countLargeSearches);
	if (reset) {
	    countGrows = 0;
	    countRegionSearches = 0;
	    countDatabaseSearches = 0;
	    countLargeSearches = 0;
	}
    }
}
