// Stand-in for the host PLM platform API: a command of the schema.
package matrix.db;

import matrix.dbutil.SelectUser;
import matrix.util.MatrixException;

public class Command {
    private final Store.CommandDef def;

    public Command(Context context, String name) throws MatrixException {
        def = Store.db().commands.get(name);
        if (def == null) throw new MatrixException("Command '" + name + "' does not exist");
    }

    /** The persons, roles and groups the command is given to. */
    public SelectUser getUsers() { return new SelectUser(def.users); }
}
