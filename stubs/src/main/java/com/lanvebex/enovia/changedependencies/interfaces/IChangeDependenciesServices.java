// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.enovia.changedependencies.interfaces;

import matrix.db.Context;

public interface IChangeDependenciesServices {
    /** The changes linked to the given one by stacking and decomposition links, up to depth links away (0: all). */
    IChangeDependenciesGraph retrieveGraphWithDepthFromId(Context context, String changeId, int depth) throws Exception;
}
