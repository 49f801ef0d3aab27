// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.modeler.interfaces;

import com.lanvebex.vplm.data.PLMxJExpandSet;
import com.lanvebex.vplm.data.interfaces.IPLMExpandFilter;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

/** Expand of a product structure from a reference. */
public interface IPLMCoreExpand {
    /** Expands to depth levels (-1: all); mode 1 references only, 2 with representations. */
    PLMxJExpandSet expand(String plmid, int depth, int mode) throws PLMxModelerException;

    PLMxJExpandSet expand(String plmid, IPLMExpandFilter[] filters, int depth, int mode) throws PLMxModelerException;
}
