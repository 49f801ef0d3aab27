// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.modeler.entity;

import com.lanvebex.vplm.modeler.service.PLMIDService;

import matrix.db.Store;

/** A representation instance: a connection of kind PLMCoreRepInstance from the reference to the representation. */
public class PLMxRepInstanceEntity extends PLMxEntityDef {

    public PLMxRepInstanceEntity(String id) {
        super(id);
    }

    Store.Elem end(boolean from) {
        Store.Elem e = elem();
        return e instanceof Store.Conn ? Store.db().find(from ? ((Store.Conn) e).from : ((Store.Conn) e).to) : null;
    }

    /** PLMID of the instantiated representation. */
    public String getRepPLMIdentifier() {
        Store.Elem r = end(false);
        return r == null ? null : PLMIDService.plmidOf(r);
    }
}
