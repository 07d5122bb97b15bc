package com.zenvenix;

/**
 * This exception indicates a fatal licensing failure.
 */

public final class FatalLicenseException extends FatalException {

    /**
     * Constructing this terminates the current session, through FatalException.
     */
    public FatalLicenseException(String message) {
		super(message);
    }
}
