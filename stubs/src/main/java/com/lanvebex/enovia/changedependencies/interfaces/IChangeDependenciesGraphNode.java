// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.enovia.changedependencies.interfaces;

import java.util.Map;

public interface IChangeDependenciesGraphNode {
    /** The stacking links from or to this change, by link physical id. */
    Map<String, IChangeDependencyLink> getChgStackingLinks();
}
