// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.modeler.exception;

public class PLMxModelerException extends Exception {

    public PLMxModelerException(String message) {
        super(message);
    }

    public PLMxModelerException(Throwable cause) {
        super(cause);
    }
}
