// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.i3dxcollaboration.itf;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.platform.model.itf.nav.INavBus;
import matrix.db.Context;

import java.util.Collection;
import java.util.Set;

public interface IMdCollaborationServices {
    void getDataBaseStructureInformation(Context ctx, Set<INavBusCollabObject> objects, short depth, boolean withConnections, boolean withAttributes);
    void fetchRelAttributeInformation(Context ctx, Collection<? extends INavBus> connections, boolean fromDatabase);
    void fetchBOAttributeInformation(Context ctx, Collection<? extends INavBus> objects, boolean fromDatabase);
}
