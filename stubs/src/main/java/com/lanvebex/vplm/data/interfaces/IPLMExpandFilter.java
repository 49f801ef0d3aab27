// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.data.interfaces;

import java.util.Map;

/** A filter handed to an expand, in its query-language form. */
public interface IPLMExpandFilter {
    String toPLMQLFormat(Map parameters);
}
