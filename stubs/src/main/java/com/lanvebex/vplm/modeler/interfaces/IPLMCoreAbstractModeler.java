// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.modeler.interfaces;

public interface IPLMCoreAbstractModeler {
    String getModelerPackageName();
    String getModelerName();
}
