// Stand-in for the host PLM platform API: the access a user has on an object.
package matrix.db;

public class Access {
    private final boolean read, modify;

    public Access(boolean read, boolean modify) { this.read = read; this.modify = modify; }

    public boolean hasReadAccess() { return read; }

    public boolean hasModifyAccess() { return modify; }
}
