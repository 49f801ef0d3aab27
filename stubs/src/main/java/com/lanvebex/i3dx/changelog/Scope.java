// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.i3dx.changelog;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The change-log rows written by one logging call (column name -> value). */
public class Scope {
    private final List<Map<String, String>> rows;

    Scope(List<Map<String, String>> rows) { this.rows = rows; }

    public List<Map<String, String>> getRows() { return Collections.unmodifiableList(rows); }
}
