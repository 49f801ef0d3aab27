// Stand-in for the host PLM platform API: a list of Attributes.
package matrix.db;

import java.util.Vector;

public class AttributeList extends Vector<Attribute> {
    public AttributeList() { }

    public AttributeList(int capacity) { super(capacity); }
}
