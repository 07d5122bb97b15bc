package com.zenvenix.imp.pro;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * A DataOutputStream into a reusable byte array. getBytes returns the array itself, whose first
 * size() bytes are valid; reset empties the stream for the next header.
 */
class ByteArrayDataOutputStream extends DataOutputStream {

    private static class Buffer extends ByteArrayOutputStream {
	Buffer(int size) {
	    super(size);
	}

	byte[] array() {
	    return buf;
	}
    }

    ByteArrayDataOutputStream(int initialSize) {
	super(new Buffer(initialSize));
    }

    void reset() {
	((Buffer)out).reset();
	written = 0;
    }

    byte[] getBytes() {
	return ((Buffer)out).array();
    }
}
