// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.data.interfaces;

/** An attribute of the dictionary, by its short name. */
public interface IPLMAttribute {
    String getName();
}
