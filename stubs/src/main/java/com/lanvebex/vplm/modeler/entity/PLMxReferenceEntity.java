// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.modeler.entity;

import java.util.ArrayList;
import java.util.List;

import com.lanvebex.vplm.dictionary.PLMDictionaryServices;

import matrix.db.Store;

/** A reference: an object whose type is kind of PLMCoreReference. */
public class PLMxReferenceEntity extends PLMxEntityDef {

    /** When set, getConnections keeps only the connections of these modelers. */
    private final String[] connectionModelers;

    public PLMxReferenceEntity(String id) {
        this(id, null);
    }

    public PLMxReferenceEntity(String id, String[] connectionModelers) {
        super(id);
        this.connectionModelers = connectionModelers;
    }

    /** Entities of the connections going out of this reference whose core type is the given one. */
    List<PLMxEntityDef> outgoing(String core, boolean toEnd) {
        List<PLMxEntityDef> l = new ArrayList<>();
        if (elem() == null) return l;
        for (Store.Conn c : Store.db().connections(id, true)) {
            Store.Elem target = toEnd ? Store.db().find(c.to) : c;
            if (target != null && core.equals(PLMDictionaryServices.coreType(target.type))) l.add(PLMxEntityDef.of(target));
        }
        return l;
    }

    /** The reference instances aggregated under this reference. */
    public PLMxRefInstanceEntity[] getRefInstances() {
        return outgoing("PLMCoreInstance", false).toArray(new PLMxRefInstanceEntity[0]);
    }

    /** The representation instances aggregated under this reference. */
    public PLMxRepInstanceEntity[] getRepInstances() {
        return outgoing("PLMCoreRepInstance", false).toArray(new PLMxRepInstanceEntity[0]);
    }

    /** The PLM connections this reference owns. */
    public PLMxConnectionEntity[] getConnections() {
        List<PLMxEntityDef> l = outgoing("PLMConnection", true);
        if (connectionModelers != null)
            l.removeIf(c -> !java.util.Arrays.asList(connectionModelers).contains(PLMDictionaryServices.modelerOf(c.elem().type)));
        return l.toArray(new PLMxConnectionEntity[0]);
    }
}
