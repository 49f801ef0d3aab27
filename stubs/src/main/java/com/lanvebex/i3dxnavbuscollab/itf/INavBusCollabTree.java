// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.i3dxnavbuscollab.itf;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;

import java.util.Map;
import java.util.Set;

/** The structure-collaboration tree: nodes and edges by physical id. */
public interface INavBusCollabTree {
    INavBusObject getTreeRoot();
    INavBusObject getNodeById(String physicalId);
    INavBusConnection getEdgeById(String physicalId);
    Set<INavBusConnection> getEdgeSet();
    Map<String, INavBusConnection> getAllEdges();
    Set<INavBusConnection> incomingEdgesOf(INavBusObject node);
}
