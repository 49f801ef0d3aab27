// Stand-in for the host PLM platform API: runs one command of the command language and keeps its result or error.
package matrix.db;

import matrix.util.MatrixException;

public class MQLCommand {
    private String result = "", error = "";

    /** Runs the command with $1..$n bound to the args; false (and the error kept) when it fails. */
    public boolean executeCommand(Context ctx, String command, String... args) throws MatrixException {
        try {
            result = Mql.run(ctx, command, args);
            error = "";
            return true;
        } catch (MatrixException e) {
            result = "";
            error = e.getMessage();
            return false;
        }
    }

    public String getResult() { return result; }

    public String getError() { return error; }
}
