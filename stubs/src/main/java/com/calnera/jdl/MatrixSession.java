// Stand-in for the host PLM platform API: the session a context runs in.
package com.calnera.jdl;

import matrix.db.Context;

public class MatrixSession {
    private final Context context;

    public MatrixSession(Context context) { this.context = context; }

    public String getRole() { return context.getRole(); }
}
