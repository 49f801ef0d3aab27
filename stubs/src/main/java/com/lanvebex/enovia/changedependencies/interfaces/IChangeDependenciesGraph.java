// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.enovia.changedependencies.interfaces;

import java.util.List;
import java.util.Map;

public interface IChangeDependenciesGraph {
    /** Nodes by physical id. */
    Map<String, IChangeDependenciesGraphNode> getNodes();

    /** Physical ids of the changes at the ends of the decomposition below the given one (itself when it has none). */
    List<String> getAllChgDecompositionLeafsPidFromId(String changeId);
}
