// Stand-in for the host PLM platform API: a query of business objects by type (derived types included) and where clause.
package matrix.db;

import java.util.*;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class Query {
    private String type = "*", where = "";

    public void setBusinessObjectType(String type) { this.type = type; }

    public void setWhereExpression(String where) { this.where = where == null ? "" : where; }

    public QueryIterator getIterator(Context context, StringList selects, short pageSize) throws MatrixException {
        List<BusinessObjectWithSelect> rows = new ArrayList<>();
        for (Store.Obj o : Store.db().objects()) {
            if (!matchesType(o.type)) continue;
            if (!where.isEmpty() && !Select.matches(context, o, where)) continue;
            rows.add(new BusinessObjectWithSelect(context, o, selects));
        }
        return new QueryIterator(rows);
    }

    private boolean matchesType(String t) {
        if (type == null || type.isEmpty() || type.equals("*")) return true;
        for (String p : type.split(",")) if (Store.db().isKindOf(t, p.trim())) return true;
        return false;
    }

    public void close(Context context) { }
}
