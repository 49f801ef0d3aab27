// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.calnera.apps.interfaces;

import java.util.List;

import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;

import matrix.db.Context;

public interface IConfigFilterablesFactory {
    IConfigNavListOfFilterables createListOfFilterables(Context context, List<INavBusConnection> connections) throws Exception;
}
