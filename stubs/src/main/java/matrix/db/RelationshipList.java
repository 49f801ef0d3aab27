// Stand-in for the host PLM platform API: a list of Relationships.
package matrix.db;

import java.util.Vector;

public class RelationshipList extends Vector<Relationship> {
    public RelationshipList(int capacity) { super(capacity); }
}
