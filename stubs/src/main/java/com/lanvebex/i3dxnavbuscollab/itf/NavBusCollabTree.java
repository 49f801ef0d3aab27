// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.i3dxnavbuscollab.itf;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** The nodes and edges of a structure-collaboration tree, by physical id. Filled by the platform caller of that mode. */
public class NavBusCollabTree implements INavBusCollabTree {
    final Map<String, INavBusObject> nodes = new LinkedHashMap<>();
    final Map<String, INavBusConnection> edges = new LinkedHashMap<>();
    INavBusObject root;

    public INavBusObject getTreeRoot() { return root; }

    public INavBusObject getNodeById(String physicalId) { return nodes.get(physicalId); }

    public INavBusConnection getEdgeById(String physicalId) { return edges.get(physicalId); }

    public Set<INavBusConnection> getEdgeSet() { return new HashSet<>(edges.values()); }

    public Map<String, INavBusConnection> getAllEdges() { return edges; }

    public Set<INavBusConnection> incomingEdgesOf(INavBusObject node) {
        Set<INavBusConnection> s = new HashSet<>();
        for (INavBusConnection c : edges.values()) if (node != null && node.equals(c.getTo())) s.add(c);
        return s;
    }
}
