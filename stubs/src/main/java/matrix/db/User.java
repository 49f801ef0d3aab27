// Stand-in for the host PLM platform API: a person, role or group, by name.
package matrix.db;

import matrix.util.MatrixException;

public class User {
    protected final String name;

    public User(String name) { this.name = name; }

    Store.UserDef def() throws MatrixException {
        Store.UserDef u = Store.db().users.get(name);
        if (u == null) throw new MatrixException("'" + name + "' does not exist");
        return u;
    }

    public void open(Context context) throws MatrixException { def(); }

    @Override
    public String toString() { return name; }
}
