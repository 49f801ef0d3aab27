// Stand-in for the host PLM platform API: walks the result of a Query.
package matrix.db;

import java.util.*;

public class QueryIterator implements Iterator<BusinessObjectWithSelect> {
    private final Iterator<BusinessObjectWithSelect> it;

    QueryIterator(List<BusinessObjectWithSelect> rows) { it = rows.iterator(); }

    public boolean hasNext() { return it.hasNext(); }

    public BusinessObjectWithSelect next() { return it.next(); }

    public void close() { }
}
