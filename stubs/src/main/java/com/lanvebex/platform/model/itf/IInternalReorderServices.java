// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.platform.model.itf;

import com.lanvebex.platform.model.CommonWebException;
import matrix.db.Context;

import java.util.Hashtable;
import java.util.Map;

public interface IInternalReorderServices {
    /** Writes the tree order of each connection of the map (connection -> number). */
    void setTreeOrderValues(Context ctx, Map values, Hashtable options) throws CommonWebException;
}
