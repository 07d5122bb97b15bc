package com.zenvenix;

import com.zenvenix.imp.ObjectManager;

/**
 * This exception indicates a system failure.  This should not be caught.  The current session is terminated when this exception is created.
 * @see FatalInternalException
 */

public abstract class FatalException extends ObjectStoreException {

    public FatalException(String s) { super(init(s)); }


    /**
     * Static because it runs before super() as the message argument. It terminates the current
     * session, and if that throws, the failure is appended to the message instead of being
     * propagated.
     */
    private static String init(String s) {

	try {
            ObjectManager om = (ObjectManager)Session.getCurrent();

            // When there is no current session, nothing is terminated.
            if (om != null) om.terminate(true);

            return s;
	}
	catch (Exception e) {
            return s + "\nGot the following exception while attempting to shutdown:\n" + e.getMessage();
	}
    }
}
