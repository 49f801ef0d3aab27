// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.platform.model.services;

import com.calnera.apps.factory.ConfigOperationsServicesFactory;
import com.calnera.apps.interfaces.IConfiguredOperationsServices;
import com.lanvebex.platform.model.Authoring;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.NavBus;
import com.lanvebex.platform.model.itf.IInternalReorderServices;
import com.lanvebex.platform.model.itf.IModelerImplementationAccess;
import com.lanvebex.platform.model.itf.nav.IInternalConnectionAuthoringServices;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import matrix.db.Context;
import matrix.db.Store;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public final class InternalAuthoringServicesProvider {
    private InternalAuthoringServicesProvider() { }

    /** The access to the implementations of the modeler of the object's type; null when the schema does not know the type. */
    public static IModelerImplementationAccess getIModelerImplementationAccess(Context ctx, INavBus object) throws CommonWebException {
        return object == null ? null : getIModelerImplementationAccess(ctx, object.getOxid().getType(), true);
    }

    public static IModelerImplementationAccess getIModelerImplementationAccess(Context ctx, String type, boolean checkInheritance) {
        return Store.db().type(type) == null ? null : ACCESS;
    }

    public static IInternalReorderServices getReorderServices() { return REORDER; }

    public static IConfiguredOperationsServices getConfiguredOperationsServices() {
        return ConfigOperationsServicesFactory.getConfiguredOperationsServices();
    }

    private static final IInternalConnectionAuthoringServices CONNECTION_AUTHORING = new ConnectionAuthoring();

    private static final IModelerImplementationAccess ACCESS = new IModelerImplementationAccess() {
        public Object getModelerImplementation(Context ctx, INavBus object, Class<?> service) throws CommonWebException {
            return getModelerImplementationFromType(ctx, object.getOxid().getType(), service);
        }

        /** The implementations the modeler of a type gives: connection authoring, and its authoring services for the type. */
        public Object getModelerImplementationFromType(Context ctx, String type, Class<?> service) {
            for (Object impl : List.of(CONNECTION_AUTHORING, new CollaborationModelerServices(type)))
                if (service.isInstance(impl)) return impl;
            return null;
        }
    };

    /** Tree order: the attribute of a connection whose short name is V_TreeOrder, else TreeOrder. */
    private static final IInternalReorderServices REORDER = (ctx, values, options) -> {
        for (Object en : values.entrySet()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) en;
            Store.Elem e = NavBus.find(((INavBus) entry.getKey()).getOxid().getPhysicalid());
            String key = Authoring.attributeKey(e, "V_TreeOrder");
            if (!e.attrs.containsKey(key) && !Store.db().attributesOf(e.type).contains(key)) key = Authoring.attributeKey(e, "TreeOrder");
            Authoring.setAttribute(ctx, e, key, String.valueOf(entry.getValue()));
        }
    };

    static final class ConnectionAuthoring implements IInternalConnectionAuthoringServices {
        public INavBusConnection reparent(Context ctx, INavBusObject newParent, INavBusConnection connection, Object position,
                                          Object before, Object after, Object filter, Hashtable options) throws CommonWebException {
            Store.Elem c = NavBus.find(connection.getOxid().getPhysicalid());
            Store.Elem p = NavBus.find(newParent.getOxid().getPhysicalid());
            if (c.isObject() || !p.isObject()) throw new CommonWebException("Cannot reparent " + c.physicalid + " under " + p.physicalid);
            Authoring.reparent(ctx, (Store.Conn) c, (Store.Obj) p);
            return connection;
        }
    }
}
