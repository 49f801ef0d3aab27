// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.platform.model;

public class CommonWebException extends Exception {
    public CommonWebException(String message) { super(message); }
    public CommonWebException(Throwable cause) { super(cause); }
}
