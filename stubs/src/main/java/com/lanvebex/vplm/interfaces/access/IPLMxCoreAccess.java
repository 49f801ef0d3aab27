// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.interfaces.access;

import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

/** Read access of a modeler session. */
public interface IPLMxCoreAccess {
    /** The reference, its instances loaded (read them with getRefInstances / getRepInstances). */
    PLMxReferenceEntity getChildrenInstances(PLMxReferenceEntity reference, boolean resolved) throws PLMxModelerException;

    /** The entity of one PLMID, as a result set of zero or one row. */
    PLMxJResultSet getProperties(String plmid);
}
