// Stand-in for the host PLM platform API: a business object with the values of selects read at once.
package matrix.db;

import java.util.*;
import matrix.util.MatrixException;

public class BusinessObjectWithSelect extends BusinessObject {
    private final Map<String, List<String>> data = new LinkedHashMap<>();

    BusinessObjectWithSelect(Context context, Store.Obj o, List<String> selects) {
        super(o.id);
        if (selects != null) for (String s : selects) data.put(s, Select.values(context, o, s));
    }

    /** The first value of the select, or "" when the select gives none. */
    public String getSelectData(String select) {
        List<String> v = data.get(select);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    /** The connections leaving the object. */
    public RelationshipList getFromRelationship(Context context) throws MatrixException {
        return Relationship.list(Store.db().connections(data().id, true));
    }

    /** The connections arriving at the object. */
    public RelationshipList getToRelationship(Context context) throws MatrixException {
        return Relationship.list(Store.db().connections(data().id, false));
    }
}
