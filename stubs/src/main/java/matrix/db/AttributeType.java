// Stand-in for the host PLM platform API: an attribute of the schema, by name.
package matrix.db;

public class AttributeType {
    private final String name;

    public AttributeType(String name) { this.name = name; }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
