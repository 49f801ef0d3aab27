// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.i3dx.lwc;

import com.lanvebex.i3dx.changelog.ChangeLogService;
import matrix.db.Context;

/** Groups the change-log rows of the operations done between begin and end under one user fact. */
public final class LWCServices {
    private LWCServices() { }

    public static void beginUserfact(Context ctx, String name, String userData) { ChangeLogService.beginUserfact(ctx, name); }

    public static void endUserfact(Context ctx) { ChangeLogService.endUserfact(ctx); }
}
