// Stand-in for the host PLM platform API: error raised by the application layer.
package com.calnera.apps.domain.util;

import matrix.util.MatrixException;

public class FrameworkException extends MatrixException {
    public FrameworkException(String message) { super(message); }

    public FrameworkException(Throwable cause) { super(cause.getMessage(), cause); }
}
