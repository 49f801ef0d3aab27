// Stand-in for the host PLM platform API: a list of BusinessObjectWithSelects.
package matrix.db;

import java.util.Vector;

public class BusinessObjectWithSelectList extends Vector<BusinessObjectWithSelect> {
    public BusinessObjectWithSelectList(int capacity) { super(capacity); }
}
