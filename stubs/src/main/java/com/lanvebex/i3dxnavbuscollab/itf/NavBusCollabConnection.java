// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.i3dxnavbuscollab.itf;

import com.lanvebex.platform.model.NavBusConnection;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import matrix.db.Context;
import matrix.db.Store;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** A connection as the structure collaboration sees it; what it has not been told is read from the data. */
public class NavBusCollabConnection extends NavBusConnection implements INavBusCollabConnection {
    /** Attributes that tell whether an element of one side is shown on the other side (VPM side, then ENG side). */
    static final String IN_EBOM_USER = "SynchroEBOMExt.V_InEBOMUser", VPM_VISIBLE = "isVPMVisible";

    final Context ctx;
    private Hashtable<String, Object> attributeInfo;
    private final Set<INavBusCollabConnection> targetRels = new LinkedHashSet<>();
    private final Map<INavBusCollabObject, Integer> nonPhantomParents = new HashMap<>();
    private boolean designControlled;

    public NavBusCollabConnection(Context ctx, Oxid oxid) { super(oxid); this.ctx = ctx; }

    @Override protected INavBusObject view(Store.Obj o) { return new NavBusCollabObject(ctx, oxidOf(o)); }

    public Hashtable<String, Object> getAttributeInfo() {
        if (attributeInfo == null) {
            Store.Elem e = elem();
            attributeInfo = e == null ? new Hashtable<>() : new CollabAttributeInfo(ctx, e);
        }
        return attributeInfo;
    }

    void refresh() { attributeInfo = null; }

    public boolean isVisibleToOtherSide() { return visible(elem()); }

    public void setDesignedControlled(boolean controlled) { designControlled = controlled; }

    @SuppressWarnings("unchecked")
    public <T extends INavBusConnection> Set<T> getTargetRels() { return (Set<T>) targetRels; }

    public void setTargetRels(INavBusCollabConnection target) { targetRels.add(target); }

    /** The target connections that are still in the database. */
    public Set<INavBusCollabConnection> getFilteredTargetRels(Context ctx) {
        Set<INavBusCollabConnection> s = new HashSet<>();
        for (INavBusCollabConnection c : targetRels)
            if (Store.db().conn(c.getOxid().getPhysicalid()) != null) s.add(c);
        return s;
    }

    public Map<INavBusCollabObject, Integer> getNonPhantomParentMultiplierInfo() { return nonPhantomParents; }

    /** Visible on the other side: a VPM element marked in the EBOM, or an ENG element not marked invisible in VPM. */
    static boolean visible(Store.Elem e) {
        if (e == null) return false;
        String inBom = e.attrs.get(IN_EBOM_USER);
        if (inBom != null) return !inBom.isEmpty() && !"false".equalsIgnoreCase(inBom);
        String vpmVisible = e.attrs.get(VPM_VISIBLE);
        return vpmVisible != null && !"false".equalsIgnoreCase(vpmVisible);
    }
}
