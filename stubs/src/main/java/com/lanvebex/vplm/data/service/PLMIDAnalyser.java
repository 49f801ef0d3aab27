// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.data.service;

import com.lanvebex.vplm.data.interfaces.PLMIDInterface;
import com.lanvebex.vplm.modeler.service.PLMIDService;

public class PLMIDAnalyser {

    /** "MODELER/TYPE" of a PLMID, null when it cannot be read. */
    public static String getTypeName(String plmid) {
        PLMIDInterface id = PLMIDService.convertToPLMID(plmid);
        return id == null ? null : id.getTypeName();
    }
}
