// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.modeler.entity;

/** A representation reference: an object whose type is kind of PLMCoreRepReference. */
public class PLMxRepresentationEntity extends PLMxEntityDef {

    public PLMxRepresentationEntity(String id) {
        super(id);
    }
}
