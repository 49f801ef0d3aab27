// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.data;

import java.util.ArrayList;
import java.util.List;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

/** Rows of a property query: one entity a row, read with next() then extractEntityFromRow(). */
public class PLMxJResultSet {
    private final List<PLMxEntityDef> rows;
    private int cursor = -1;

    public PLMxJResultSet(List<PLMxEntityDef> rows) {
        this.rows = new ArrayList<>(rows);
    }

    public int getTotalRows() {
        return rows.size();
    }

    public boolean next() {
        if (cursor + 1 >= rows.size()) return false;
        cursor++;
        return true;
    }

    public PLMxEntityDef extractEntityFromRow() throws PLMxModelerException {
        if (cursor >= 0 && cursor < rows.size() && rows.get(cursor).elem() == null) throw new PLMxModelerException("Entity of the row was deleted");
        return cursor < 0 || cursor >= rows.size() ? null : rows.get(cursor);
    }
}
