package com.zenvenix;

/**
 * Options that can be used when destroying objects.
 */

public enum DestroyOptions {

    /**
     * Assert that there are no dangling references to the object.
     */
    ASSERT_NO_DANGLING_REFERENCES,
    /**
     * Detects dangling references instead of asserting that there are none.
     */
    DETECT_DANGLING_REFERENCES;

}
