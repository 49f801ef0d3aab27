// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.data.interfaces;

public interface PLMIDInterface {
    /** Physical id of the element. */
    String getPid();
    /** Dictionary type, "MODELER/TYPE". */
    String getTypeName();
    /** The PLMID string. */
    String toPLMQLFormat();
}
