// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.data;

import com.lanvebex.vplm.data.interfaces.IPLMxExpandNode;

/** Result of an expand or a navigation: a tree of nodes under one root. */
public class PLMxJExpandSet {
    private final IPLMxExpandNode root;

    public PLMxJExpandSet(IPLMxExpandNode root) {
        this.root = root;
    }

    public IPLMxExpandNode getRoot() {
        return root;
    }
}
