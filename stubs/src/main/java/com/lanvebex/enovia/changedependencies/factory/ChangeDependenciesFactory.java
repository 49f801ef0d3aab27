// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.enovia.changedependencies.factory;

import com.lanvebex.enovia.changedependencies.interfaces.IChangeDependenciesServices;
import com.lanvebex.enovia.changedependencies.servicesimpl.ChangeDependenciesGraph;

public class ChangeDependenciesFactory {
    public static IChangeDependenciesServices getChangeDependenciesServices() {
        return ChangeDependenciesGraph::retrieve;
    }
}
