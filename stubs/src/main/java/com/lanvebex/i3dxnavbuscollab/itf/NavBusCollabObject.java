// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.i3dxnavbuscollab.itf;

import com.lanvebex.platform.model.NavBusObject;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import matrix.db.Context;
import matrix.db.Store;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/** A business object as the structure collaboration sees it; what it has not been told is read from the data. */
public class NavBusCollabObject extends NavBusObject implements INavBusCollabObject {
    final Context ctx;
    private Hashtable<String, Object> attributeInfo;
    private final List<INavBusCollabObject> targetNodes = new ArrayList<>();
    private INavBusCollabObject derivedFrom, prevRevision, nextRevision, bsfMinorRevision, collaboratedMinorRevision;
    private Set<INavBusObject> treeRootSet;
    private boolean designControlled;

    public NavBusCollabObject(Context ctx, Oxid oxid) { super(oxid); this.ctx = ctx; }

    @Override protected INavBusConnection view(Store.Conn c) { return new NavBusCollabConnection(ctx, oxidOf(c)); }

    public Hashtable<String, Object> getAttributeInfo() {
        if (attributeInfo == null) {
            Store.Elem e = elem();
            attributeInfo = e == null ? new Hashtable<>() : new CollabAttributeInfo(ctx, e);
        }
        return attributeInfo;
    }

    public void setAttributeInfo(Hashtable<String, Object> info) { attributeInfo = info; }

    /** Reads the attribute information again from the data. */
    void refresh() { attributeInfo = null; reloadChildren(); }

    public boolean isVisibleToOtherSide() { return NavBusCollabConnection.visible(elem()); }

    public void setDesignedControlled(boolean controlled) { designControlled = controlled; }

    public List<INavBusCollabObject> getTargetNodes() { return targetNodes; }

    public void setTargetNodes(INavBusCollabObject target) { if (!targetNodes.contains(target)) targetNodes.add(target); }

    public void removeTargetNodes() { targetNodes.clear(); }

    public INavBusCollabObject getDerivedFrom() { return derivedFrom; }

    public void setDerivedFrom(INavBusCollabObject origin) { derivedFrom = origin; }

    public INavBusCollabObject getPrevRevisionBO() { return prevRevision != null ? prevRevision : revision(-1); }

    public void setPrevRevBO(INavBusCollabObject previous) { prevRevision = previous; }

    public INavBusCollabObject getNextRevisionBO() { return nextRevision != null ? nextRevision : revision(1); }

    public void setNextRevBO(INavBusCollabObject next) { nextRevision = next; }

    public String getRevisionSequenceNumber() {
        Store.Elem e = elem();
        return e instanceof Store.Obj ? String.valueOf(((Store.Obj) e).revIndex) : "";
    }

    public Set<INavBusObject> getTreeRootSet() { return treeRootSet; }

    public void setBSFMinorRevision(INavBusCollabObject minor) { bsfMinorRevision = minor; }

    public void setCollaboratedMinorRevision(INavBusCollabObject minor) { collaboratedMinorRevision = minor; }

    public INavBusCollabObject getCollaboratedMinorRevision() { return collaboratedMinorRevision; }

    /** The revision next to this one in its revision chain (step -1: previous, 1: next); null at the ends. */
    private INavBusCollabObject revision(int step) {
        Store.Elem e = elem();
        if (!(e instanceof Store.Obj)) return null;
        List<Store.Obj> chain = Store.db().revisions((Store.Obj) e);
        int i = chain.indexOf(e) + step;
        return i < 0 || i >= chain.size() || chain.indexOf(e) < 0 ? null : new NavBusCollabObject(ctx, oxidOf(chain.get(i)));
    }
}
