// Stand-in for the host PLM platform API: the platform's environment values (Store.settings).
package matrix.db;

import matrix.util.MatrixException;

public final class Environment {
    private Environment() { }

    /** The value of the setting, or "" when it is not set. */
    public static String getValue(Context ctx, String name) throws MatrixException {
        return Store.db().settings.getOrDefault(name, "");
    }
}
