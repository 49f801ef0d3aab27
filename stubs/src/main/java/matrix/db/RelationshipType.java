// Stand-in for the host PLM platform API: a relationship type of the schema.
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class RelationshipType {
    private final String name;

    public RelationshipType(String name) { this.name = name; }

    public String getName() { return name; }

    /** The direct parent relationship types (none for a root). */
    public StringList getParents(Context context) throws MatrixException {
        return parents(name, "relationship");
    }

    static StringList parents(String name, String kind) throws MatrixException {
        Store.SchemaType st = Store.db().type(name);
        if (st == null || !kind.equals(st.kind)) throw new MatrixException(kind + " '" + name + "' does not exist");
        StringList l = new StringList();
        if (st.parent != null && !st.parent.isEmpty()) l.add(st.parent);
        return l;
    }

    @Override
    public String toString() { return name; }
}
