// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import com.lanvebex.vplm.data.interfaces.IPLMxExpandNode;

/** A node of an expand result. */
public class PLMxExpandNode implements IPLMxExpandNode {
    private final String plmid, instPlmid, instName;
    private final boolean representation;
    private final List<PLMxExpandNode> children = new ArrayList<>();

    public PLMxExpandNode(String plmid, String instPlmid, String instName, boolean representation) {
        this.plmid = plmid;
        this.instPlmid = instPlmid;
        this.instName = instName;
        this.representation = representation;
    }

    public void addChild(PLMxExpandNode child) { children.add(child); }
    public String getPLMID() { return plmid; }
    public String getInstPLMID() { return instPlmid; }
    public String getInstName() { return instName; }
    public boolean isRepresentation() { return representation; }
    public Enumeration getChildren() { return Collections.enumeration(children); }
}
