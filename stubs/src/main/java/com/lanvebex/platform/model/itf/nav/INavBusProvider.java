// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.platform.model.itf.nav;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;

public interface INavBusProvider {
    INavBusObject createNavBusObject(Context ctx, BusinessObject bo) throws CommonWebException;
    INavBusObject createNavBusObject(Context ctx, Oxid oxid) throws CommonWebException;
    INavBusConnection createNavBusConnection(Context ctx, Relationship rel) throws CommonWebException;
    INavBusConnection createNavBusConnection(Context ctx, Oxid oxid) throws CommonWebException;
    Object getWorkingFormFromNavBusObject(Context ctx, INavBusObject object) throws CommonWebException;
    Object getWorkingFormFromNavBusConnection(Context ctx, INavBusConnection connection) throws CommonWebException;
}
