// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.i3dxnavbuscollab.itf;

import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;
import com.lanvebex.i3dxcollaboration.itf.IMdCollaborationServices;
import com.lanvebex.platform.model.NavBus;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import matrix.db.Context;
import matrix.db.Store;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Entry point of the structure collaboration. Its cache (the tree of a context) is filled only by the
 * platform caller that runs a structure collaboration; nothing here starts one, so both modes report off
 * and the collaboration objects asked for are views of the data.
 */
public final class MdNavBusCollabFactory {
    private static final Map<Context, NavBusCollabTree> TREES = new WeakHashMap<>();
    private static final IMdCollaborationServices SERVICES = new Services();

    private MdNavBusCollabFactory() { }

    /** True during a structure-collaboration call, i.e. while the context's tree holds a structure. */
    public static boolean isStructCollabCall(Context ctx) { return isStructCacheReady(ctx); }

    /** True when the context's tree holds the structure. */
    public static synchronized boolean isStructCacheReady(Context ctx) {
        NavBusCollabTree t = TREES.get(ctx);
        return t != null && t.root != null;
    }

    /** The reporter of the current structure-collaboration call, null outside one. */
    public static VPLMIntegrationReporter getReporter(Context ctx) { return null; }

    public static synchronized INavBusCollabTree getNavBusCollabTree(Context ctx) {
        return TREES.computeIfAbsent(ctx, c -> new NavBusCollabTree());
    }

    public static IMdCollaborationServices getCollaborationService() { return SERVICES; }

    public static INavBusCollabObject getINavBusCollabObjectFromPhysicalID(Context ctx, String type, String physicalId) {
        INavBusObject cached = getNavBusCollabTree(ctx).getNodeById(physicalId);
        if (cached instanceof INavBusCollabObject) return (INavBusCollabObject) cached;
        Store.Elem e = Store.db().find(physicalId);
        return e == null || !e.isObject() ? null : new NavBusCollabObject(ctx, NavBus.oxidOf(e));
    }

    public static INavBusCollabConnection getINavBusCollabConnectionFromPhysicalID(Context ctx, String type, String physicalId) {
        INavBusConnection cached = getNavBusCollabTree(ctx).getEdgeById(physicalId);
        if (cached instanceof INavBusCollabConnection) return (INavBusCollabConnection) cached;
        Store.Elem e = Store.db().find(physicalId);
        return e == null || e.isObject() ? null : new NavBusCollabConnection(ctx, NavBus.oxidOf(e));
    }

    /** The collaboration object of a navigation object; VPLMIntegException when its object is not in the database. */
    public static INavBusCollabObject getINavBusCollabObject(Context ctx, INavBusObject object) throws VPLMIntegException {
        INavBusCollabObject o = createNavBusCollabObject(ctx, object);
        if (object != null && o == null) throw new VPLMIntegException("No business object " + object.getOxid());
        return o;
    }

    /** The collaboration connection of a navigation connection; VPLMIntegException when it is not in the database. */
    public static INavBusCollabConnection getINavBusCollabConnection(Context ctx, INavBusConnection connection) throws VPLMIntegException {
        INavBusCollabConnection c = createNavBusCollabConnection(ctx, connection);
        if (connection != null && c == null) throw new VPLMIntegException("No connection " + connection.getOxid());
        return c;
    }

    public static INavBusCollabObject createNavBusCollabObject(Context ctx, INavBusObject object) {
        if (object == null) return null;
        if (object instanceof INavBusCollabObject) return (INavBusCollabObject) object;
        return getINavBusCollabObjectFromPhysicalID(ctx, object.getOxid().getType(), object.getOxid().getPhysicalid());
    }

    public static INavBusCollabConnection createNavBusCollabConnection(Context ctx, INavBusConnection connection) {
        if (connection == null) return null;
        if (connection instanceof INavBusCollabConnection) return (INavBusCollabConnection) connection;
        return getINavBusCollabConnectionFromPhysicalID(ctx, connection.getOxid().getType(), connection.getOxid().getPhysicalid());
    }

    public static synchronized void removeNodeFromTree(Context ctx, INavBusCollabObject node) {
        NavBusCollabTree t = TREES.get(ctx);
        if (t == null || node == null) return;
        t.nodes.remove(node.getOxid().getPhysicalid());
        if (node.equals(t.root)) t.root = null;
    }

    public static synchronized void removeEdgeFromTree(Context ctx, INavBusCollabConnection edge) {
        NavBusCollabTree t = TREES.get(ctx);
        if (t != null && edge != null) t.edges.remove(edge.getOxid().getPhysicalid());
    }

    /** Reads structure and attributes of collaboration objects from the data. */
    static final class Services implements IMdCollaborationServices {
        public void getDataBaseStructureInformation(Context ctx, Set<INavBusCollabObject> objects, short depth,
                                                    boolean withConnections, boolean withAttributes) {
            for (INavBusCollabObject o : objects) expand(o, depth);
        }

        private void expand(INavBusCollabObject o, int depth) {
            if (depth <= 0 || !(o instanceof NavBusCollabObject)) return;
            NavBusCollabObject n = (NavBusCollabObject) o;
            n.refresh();
            for (INavBusConnection c : n.listChildren()) {
                if (c instanceof NavBusCollabConnection) ((NavBusCollabConnection) c).refresh();
                if (c.getTo() instanceof INavBusCollabObject) expand((INavBusCollabObject) c.getTo(), depth - 1);
            }
        }

        public void fetchRelAttributeInformation(Context ctx, Collection<? extends INavBus> connections, boolean fromDatabase) {
            for (INavBus c : connections) if (c instanceof NavBusCollabConnection) ((NavBusCollabConnection) c).refresh();
        }

        public void fetchBOAttributeInformation(Context ctx, Collection<? extends INavBus> objects, boolean fromDatabase) {
            for (INavBus o : objects) if (o instanceof NavBusCollabObject) ((NavBusCollabObject) o).refresh();
        }
    }
}
