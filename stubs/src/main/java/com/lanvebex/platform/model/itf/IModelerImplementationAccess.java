// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.platform.model.itf;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBus;
import matrix.db.Context;

public interface IModelerImplementationAccess {
    /** The implementation of a service interface for the modeler of the object, or null when it has none. */
    Object getModelerImplementation(Context ctx, INavBus object, Class<?> service) throws CommonWebException;

    Object getModelerImplementationFromType(Context ctx, String type, Class<?> service) throws CommonWebException;
}
