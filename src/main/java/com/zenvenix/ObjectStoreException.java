/*
 * Unchecked exception that carries a message and optionally a cause, so callers need not declare
 * it.
 */
package com.zenvenix;

public class ObjectStoreException extends RuntimeException {
        public ObjectStoreException(String message) {
                super(message);
        }

        public ObjectStoreException(String message, Throwable cause) {
                super(message, cause);
        }
}
