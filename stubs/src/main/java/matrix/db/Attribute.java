// Stand-in for the host PLM platform API: an attribute with its value.
package matrix.db;

public class Attribute {
    private final AttributeType type;
    private String value;

    public Attribute(AttributeType type, String value) { this.type = type; this.value = value; }

    public AttributeType getAttributeType() { return type; }

    public String getName() { return type.getName(); }

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value; }

    @Override
    public String toString() { return type.getName() + "=" + value; }
}
