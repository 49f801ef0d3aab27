// Stand-in for the host PLM platform API: runs the next commands as the super user until pop.
package com.calnera.apps.domain.util;

import matrix.db.Context;

public final class ContextUtil {
    private ContextUtil() { }

    public static void pushContext(Context ctx) throws FrameworkException {
        pushContext(ctx, null, null, null);
    }

    /** A null user means the super user. */
    public static void pushContext(Context ctx, String user, String password, String vault) throws FrameworkException {
        ctx.pushUser();
        if (user != null) ctx.setUser(user);
        if (vault != null) ctx.setVault(vault);
    }

    public static void popContext(Context ctx) throws FrameworkException {
        ctx.popUser();
    }
}
