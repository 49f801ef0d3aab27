// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.platform.model.itf;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import matrix.db.Context;

import java.util.Map;

public interface IAttributesAccess {
    /** Writes attribute values (keys: dictionary attributes) on the object. */
    void setNavBusPublicAttributes(Context ctx, INavBusObject object, Map values) throws CommonWebException;
}
