// Stand-in for the host PLM platform API: runs one command of the command language, values bound as $1..$n.
package com.calnera.apps.domain.util;

import java.util.List;
import matrix.db.Context;
import matrix.db.Mql;
import matrix.util.MatrixException;

public final class MqlUtil {
    private MqlUtil() { }

    public static String mqlCommand(Context ctx, String command, String... args) throws FrameworkException {
        try {
            String out = Mql.run(ctx, command, args == null ? new String[0] : args);
            return out == null ? "" : out.replaceAll("[\\r\\n]+$", "");
        } catch (FrameworkException e) {
            throw e;
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
    }

    /** The flag asks for the values to be bound as $1..$n: they always are here. */
    public static String mqlCommand(Context ctx, String command, boolean bind, String... args) throws FrameworkException {
        return mqlCommand(ctx, command, args);
    }

    public static String mqlCommand(Context ctx, String command, List<String> args) throws FrameworkException {
        return mqlCommand(ctx, command, args.toArray(new String[0]));
    }
}
