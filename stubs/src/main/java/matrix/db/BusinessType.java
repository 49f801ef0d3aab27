// Stand-in for the host PLM platform API: a type of the schema.
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessType {
    private final String name;

    public BusinessType(String name, Vault vault) { this.name = name; }

    /** The direct parent types (none for a root type). */
    public StringList getParents(Context context) throws MatrixException {
        return RelationshipType.parents(name, "type");
    }

    @Override
    public String toString() { return name; }
}
