// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.i3dx;

import matrix.db.Store;

/** A PLM identifier; its physical id part is the part that names an element of the database. */
public class PLM_ID {
    private final String plmid;

    public PLM_ID(String plmid) { this.plmid = plmid == null ? "" : plmid; }

    public String getPhysicalID() {
        if (Store.db().find(plmid) != null) return plmid;
        String last = plmid;
        for (String part : plmid.split("[^A-Za-z0-9.]+")) {
            if (part.isEmpty()) continue;
            Store.Elem e = Store.db().find(part);
            if (e != null) return e.physicalid;
            last = part;
        }
        return last;
    }

    public String getPhysicalId() { return getPhysicalID(); }

    @Override public String toString() { return plmid; }
}
