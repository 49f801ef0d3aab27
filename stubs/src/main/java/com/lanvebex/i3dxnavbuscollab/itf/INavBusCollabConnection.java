// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.i3dxnavbuscollab.itf;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import matrix.db.Context;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/** A navigation connection of the structure-collaboration tree, with what the collaboration knows about it. */
public interface INavBusCollabConnection extends INavBusConnection {
    Hashtable<String, Object> getAttributeInfo();
    boolean isVisibleToOtherSide();
    void setDesignedControlled(boolean controlled);
    void setFrom(INavBusObject from);
    <T extends INavBusConnection> Set<T> getTargetRels();
    void setTargetRels(INavBusCollabConnection target);
    Set<INavBusCollabConnection> getFilteredTargetRels(Context ctx);
    Map<INavBusCollabObject, Integer> getNonPhantomParentMultiplierInfo();
}
