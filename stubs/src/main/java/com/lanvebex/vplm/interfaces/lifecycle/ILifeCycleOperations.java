// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.interfaces.lifecycle;

import com.lanvebex.vplm.data.PLMxObjectMaturity;
import com.lanvebex.vplm.data.interfaces.PLMIDInterface;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

/** Maturity transitions of VPM data and publication of attribute changes. */
public interface ILifeCycleOperations {
    PLMxObjectMaturity getTransitions(PLMIDInterface plmid) throws PLMxModelerException;

    /** Applies a transition; gives the PLMID of the entity after it, null when the transition is not available. */
    PLMIDInterface applyTransition(PLMIDInterface plmid, String transition);

    /** Publishes the modified attributes of the entity. */
    void updatePublicAttributes(PLMxEntityDef entity) throws PLMxModelerException;
}
