// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.modeler.service;

import com.lanvebex.vplm.data.interfaces.PLMIDInterface;
import com.lanvebex.vplm.dictionary.PLMDictionaryServices;

import matrix.db.Select;
import matrix.db.Store;

/**
 * PLMIDs of the stand-in: "MODELER/TYPE|physicalid|logicalid|majorid". A bare physical (or object) id
 * is accepted as well and completed from the data.
 */
public class PLMIDService {

    static final class Id implements PLMIDInterface {
        final String type, pid, lid, mid;
        Id(String type, String pid, String lid, String mid) {
            this.type = type; this.pid = pid; this.lid = lid == null ? "" : lid; this.mid = mid == null ? "" : mid;
        }
        public String getPid() { return pid; }
        public String getTypeName() { return type; }
        public String toPLMQLFormat() { return type + "|" + pid + "|" + lid + "|" + mid; }
        @Override public String toString() { return toPLMQLFormat(); }
    }

    /** Parses a PLMID (or a bare id); null when it is null or empty. */
    public static PLMIDInterface convertToPLMID(String plmid) {
        if (plmid == null || plmid.isEmpty()) return null;
        if (plmid.indexOf('|') >= 0) {
            String[] p = plmid.split("\\|", -1);
            return new Id(p[0], p.length > 1 ? p[1] : "", p.length > 2 ? p[2] : "", p.length > 3 ? p[3] : "");
        }
        Store.Elem e = Store.db().find(plmid);
        if (e == null) return new Id(null, plmid, "", "");
        return (PLMIDInterface) convertToPLMID(plmidOf(e));
    }

    /** Builds a PLMID from its parts; null when the type or the physical id is missing. */
    public static PLMIDInterface convertToPLMID(String type, String physicalId, String logicalId, String majorId) {
        if (type == null || type.isEmpty() || physicalId == null || physicalId.isEmpty()) return null;
        return new Id(type, physicalId, logicalId, majorId);
    }

    /** The PLMID of an element of the store. */
    public static String plmidOf(Store.Elem e) {
        String type = PLMDictionaryServices.plmTypeOf(e.type);
        if (type == null) type = e.type;
        return new Id(type, e.physicalid, Select.value(null, e, "logicalid"), Select.value(null, e, "majorid")).toPLMQLFormat();
    }

    /** The element a PLMID (or bare id) designates, or null. */
    public static Store.Elem elemOf(String plmid) {
        PLMIDInterface id = convertToPLMID(plmid);
        return id == null ? null : Store.db().find(id.getPid());
    }
}
