// Stand-in for the host PLM platform API: an attribute with its value.
package matrix.db;

public class Attribute {
    private final AttributeType type;
    private final String value;

    public Attribute(AttributeType type, String value) { this.type = type; this.value = value; }

    public String getName() { return type.getName(); }

    public String getValue() { return value; }

    @Override
    public String toString() { return type.getName() + "=" + value; }
}
