/*
 * Tests a Pool over GCBufferFactory with a 1024-byte limit: a returned buffer serves a later,
 * smaller request, and past the limit requests are refused according to the pool's third argument.
 */
package com.zenvenix.imp.pro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zenvenix.imp.Pool;
import com.zenvenix.imp.PoolElement;

import org.junit.Test;

/** The GC buffer pool: reuse of returned buffers and its byte limit. */
public class GCBufferPoolTest {

    @Test
    public void returnedBufferIsReusedForASmallerRequest() {
        Pool pool = new Pool(new GCBufferFactory(), 1024, false);
        PoolElement first = pool.get(null, 100, true);
        assertTrue(first.getData().length >= 100);
        pool.ret(first);
        // The 100-byte buffer is large enough for 50, so the same element comes back.
        assertSame(first, pool.get(null, 50, true));
    }

    @Test
    public void limitRefusesOnlyRequestsThatMayFail() {
        Pool pool = new Pool(new GCBufferFactory(), 1024, false);
        pool.get(null, 1000, true);
        assertNull(pool.get(null, 100, true));
        // With false as the third argument, only requests passing true are refused once 1000 of
        // the 1024 bytes are out.
        assertNotNull(pool.get(null, 100, false));

        Pool strict = new Pool(new GCBufferFactory(), 1024, true);
        strict.get(null, 1000, false);
        // With true as the third argument, a request passing false is refused as well.
        assertNull(strict.get(null, 100, false));
    }
}
