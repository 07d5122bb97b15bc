package com.zenvenix.imp.pro;

import com.zenvenix.imp.Pool;
import com.zenvenix.imp.PoolElement;

// Makes the byte buffers of the GC buffer pool.
class GCBufferFactory implements Pool.Factory {

    public PoolElement create(Object auxData) {
	return new GCBuffer(auxData);
    }
}
