// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.platform.model;

import com.lanvebex.platform.model.itf.nav.INavBus;
import matrix.db.Store;

/** A view of one element of the database, known by its Oxid. Equal views show the same element. */
public abstract class NavBus implements INavBus {
    protected final Oxid oxid;

    protected NavBus(Oxid oxid) { this.oxid = oxid; }

    public Oxid getOxid() { return oxid; }

    /** The element shown, or null when it is no longer in the database. */
    public Store.Elem elem() { return Store.db().find(oxid.getPhysicalid()); }

    public static Oxid oxidOf(Store.Elem e) {
        return new Oxid(e.physicalid, e.type, e.isObject() ? BaseKind.businessobject : BaseKind.connection);
    }

    /** The element with this id or physical id; CommonWebException when there is none. */
    public static Store.Elem find(String id) throws CommonWebException {
        Store.Elem e = Store.db().find(id);
        if (e == null) throw new CommonWebException("No object or connection " + id);
        return e;
    }

    @Override public boolean equals(Object o) { return o instanceof NavBus && oxid.equals(((NavBus) o).oxid); }
    @Override public int hashCode() { return oxid.hashCode(); }
    @Override public String toString() { return oxid.toString(); }
}
