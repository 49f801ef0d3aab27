// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.platform.model.itf.nav;

import com.lanvebex.platform.model.CommonWebException;
import matrix.db.Context;

import java.util.Hashtable;

public interface IInternalConnectionAuthoringServices {
    /** Moves the connection under a new parent: its from end becomes that object. */
    INavBusConnection reparent(Context ctx, INavBusObject newParent, INavBusConnection connection, Object position,
                               Object before, Object after, Object filter, Hashtable options) throws CommonWebException;
}
