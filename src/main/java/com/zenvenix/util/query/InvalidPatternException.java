package com.zenvenix.util.query;

/**
 * A QueryException that also records, in errorOffset, where in the query the error was found.
 */
public class InvalidPatternException extends QueryException {

    public int errorOffset;

    /**
     * This creates the exception
     * @param cause The cause of the error.
     * @param errorOffset The position of the error in the query
     */
    InvalidPatternException(String cause, int errorOffset) {
        super(cause);
        this.errorOffset = errorOffset;
    }

}
