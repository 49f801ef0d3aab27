// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.NavBus;
import com.lanvebex.platform.model.NavBusConnection;
import com.lanvebex.platform.model.NavBusObject;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.Store;

public final class NavigationServicesProvider {
    private static final INavBusProvider PROVIDER = new Provider();

    private NavigationServicesProvider() { }

    public static INavBusProvider getNavBusProvider() { return PROVIDER; }

    /** Builds navigation views of the objects and connections of the database. */
    static final class Provider implements INavBusProvider {
        public INavBusObject createNavBusObject(Context ctx, BusinessObject bo) throws CommonWebException {
            return object(bo == null ? null : bo.getObjectId());
        }

        public INavBusObject createNavBusObject(Context ctx, Oxid oxid) throws CommonWebException {
            return object(oxid == null ? null : oxid.getPhysicalid());
        }

        public INavBusConnection createNavBusConnection(Context ctx, Relationship rel) throws CommonWebException {
            return connection(rel == null ? null : rel.getName());
        }

        public INavBusConnection createNavBusConnection(Context ctx, Oxid oxid) throws CommonWebException {
            return connection(oxid == null ? null : oxid.getPhysicalid());
        }

        public Object getWorkingFormFromNavBusObject(Context ctx, INavBusObject object) throws CommonWebException {
            return new BusinessObject(NavBus.find(object.getOxid().getPhysicalid()).id);
        }

        public Object getWorkingFormFromNavBusConnection(Context ctx, INavBusConnection connection) throws CommonWebException {
            return new Relationship(NavBus.find(connection.getOxid().getPhysicalid()).id);
        }

        private static INavBusObject object(String id) throws CommonWebException {
            Store.Elem e = NavBus.find(id);
            if (!e.isObject()) throw new CommonWebException(id + " is a connection, not an object");
            return new NavBusObject(NavBus.oxidOf(e));
        }

        private static INavBusConnection connection(String id) throws CommonWebException {
            Store.Elem e = NavBus.find(id);
            if (e.isObject()) throw new CommonWebException(id + " is an object, not a connection");
            return NavBusConnection.of((Store.Conn) e);
        }
    }
}
