// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.modeler.entity;

import com.lanvebex.vplm.modeler.service.PLMIDService;

import matrix.db.Store;

/** A reference instance: a connection of kind PLMInstance from the owner (parent) to the instantiated reference. */
public class PLMxRefInstanceEntity extends PLMxEntityDef {

    public PLMxRefInstanceEntity(String id) {
        super(id);
    }

    Store.Elem end(boolean from) {
        Store.Elem e = elem();
        return e instanceof Store.Conn ? Store.db().find(from ? ((Store.Conn) e).from : ((Store.Conn) e).to) : null;
    }

    /** PLMID of the aggregating (parent) reference. */
    public String getOwnerPLMIdentifier() {
        Store.Elem o = end(true);
        return o == null ? null : PLMIDService.plmidOf(o);
    }

    /** PLMID of the instantiated reference. */
    public String getRefPLMIdentifier() {
        Store.Elem r = end(false);
        return r == null ? null : PLMIDService.plmidOf(r);
    }

    /** The instantiated reference. */
    public PLMxReferenceEntity getReference() {
        Store.Elem r = end(false);
        return r == null ? null : new PLMxReferenceEntity(r.id);
    }
}
