// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.modeler;

import matrix.db.Context;

/** Registers contexts for modeler sessions. */
public class PLMSessionManager {
    private static final PLMSessionManager INSTANCE = new PLMSessionManager();

    public static PLMSessionManager getPLMSessionManager() {
        return INSTANCE;
    }

    /** Gives the context a session is then opened on. */
    public Context registerContext(Context context) {
        return context;
    }
}
