// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.operation;

import java.util.Set;

import com.lanvebex.PLMJCoreData.data.error.PLMCoreOperationError;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;

import matrix.db.Context;

/** The update of the modified attributes of an entity, as one operation for the modeler log. */
public class PLMxOperationUpdateAttributes {
    private final PLMxEntityDef entity;
    private final Set<String> attributes;

    public PLMxOperationUpdateAttributes(PLMxEntityDef entity) throws PLMCoreOperationError {
        if (entity == null || entity.elem() == null) throw new PLMCoreOperationError("No entity to update");
        this.entity = entity;
        this.attributes = entity.getModifiedAttributes();
    }

    public PLMxOperationUpdateAttributes(Context context, PLMxEntityDef entity) throws PLMCoreOperationError {
        this(entity);
    }

    public PLMxEntityDef getEntity() { return entity; }

    /** Names of the attributes updated. */
    public Set<String> getAttributes() { return attributes; }
}
