// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.platform.model;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusObjectModeler;
import matrix.db.Store;

import java.util.ArrayList;
import java.util.List;

/** A business object seen through the navigation API; its children are the connections that leave it. */
public class NavBusObject extends NavBus implements INavBusObject, INavBusObjectModeler {
    private List<INavBusConnection> children;

    public NavBusObject(Oxid oxid) { super(oxid); }

    public List<INavBusConnection> listChildren() {
        if (children == null) {
            children = new ArrayList<>();
            Store.Elem e = elem();
            if (e != null) for (Store.Conn c : Store.db().connections(e.id, true)) children.add(view(c));
        }
        return children;
    }

    /** Forgets the children read, so that they are read again from the data. */
    protected void reloadChildren() { children = null; }

    /** How a child connection is shown. */
    protected INavBusConnection view(Store.Conn c) { return NavBusConnection.of(c); }

    public void addChildren(INavBusConnection child) { if (!listChildren().contains(child)) listChildren().add(child); }

    public void removeChildren(INavBusConnection child) { listChildren().remove(child); }
}
