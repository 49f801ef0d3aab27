// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.platform.model;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusConnectionModeler;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import matrix.db.Store;

/** A connection seen through the navigation API; its ends are read from the data until set on the view. */
public class NavBusConnection extends NavBus implements INavBusConnection, INavBusConnectionModeler {
    private INavBusObject from, to;

    public NavBusConnection(Oxid oxid) { super(oxid); }

    public static NavBusConnection of(Store.Conn c) { return new NavBusConnection(oxidOf(c)); }

    public INavBusObject getFrom() { return from != null ? from : end(true); }

    public INavBusObject getTo() { return to != null ? to : end(false); }

    public void setFrom(INavBusObject from) { this.from = from; }

    public void setTo(INavBusObject to) { this.to = to; }

    /** The object at one end; null when that end is a connection or the connection is gone. */
    private INavBusObject end(boolean fromEnd) {
        Store.Conn c = (Store.Conn) elem();
        Store.Obj o = c == null ? null : Store.db().obj(fromEnd ? c.from : c.to);
        return o == null ? null : view(o);
    }

    /** How an end object is shown. */
    protected INavBusObject view(Store.Obj o) {
        return new NavBusObject(oxidOf(o));
    }
}
