// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.data.interfaces;

import java.util.Enumeration;

import com.lanvebex.PLMJCoreData.data.interfaces.PLMJExpandNodeIF;

/** A node of an expand or navigation result: an entity, reached through an instance (or connection). */
public interface IPLMxExpandNode extends PLMJExpandNodeIF {
    String getPLMID();
    String getInstPLMID();
    String getInstName();
    boolean isRepresentation();
    Enumeration getChildren();
}
