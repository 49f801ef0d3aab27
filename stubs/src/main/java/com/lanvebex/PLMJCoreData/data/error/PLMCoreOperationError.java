// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.PLMJCoreData.data.error;

/** A failure of an operation of the VPM core data layer. */
public class PLMCoreOperationError extends RuntimeException {
    public PLMCoreOperationError(String message) { super(message); }
}
