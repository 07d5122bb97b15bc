/*
 * Raised by string converters when an encoding is unsupported or conversion fails.
 */
package com.zenvenix.jcpp;

import com.zenvenix.ObjectStoreException;

public class StringConversionException extends ObjectStoreException {
    public StringConversionException(String s) {
        super(s);
    }
}
