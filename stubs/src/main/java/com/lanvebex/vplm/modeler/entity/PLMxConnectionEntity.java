// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.modeler.entity;

import java.util.ArrayList;
import java.util.List;

import com.lanvebex.vplm.dictionary.PLMDictionaryServices;

import matrix.db.Store;

/**
 * A PLM connection: an object whose type is kind of PLMConnection, owned by a reference. Each connection
 * going out of it to another entity is one semantic relation (attributes "role" and "semantic").
 */
public class PLMxConnectionEntity extends PLMxEntityDef {

    public PLMxConnectionEntity(String id) {
        super(id);
    }

    public PLMxSemanticRelation[] getRelations() {
        List<PLMxSemanticRelation> l = new ArrayList<>();
        if (elem() != null)
            for (Store.Conn c : Store.db().connections(id, true)) {
                Store.Elem target = Store.db().find(c.to);
                if (target == null) continue;
                String role = value(c, "role"), semantic = value(c, "semantic");
                l.add(new PLMxSemanticRelation(c.id, role, semantic, PLMxEntityDef.of(target)));
            }
        return l.toArray(new PLMxSemanticRelation[0]);
    }

    private static String value(Store.Conn c, String shortName) {
        for (String k : c.attrs.keySet()) if (PLMDictionaryServices.shortAttr(k).equalsIgnoreCase(shortName)) return c.attrs.get(k);
        return "";
    }
}
