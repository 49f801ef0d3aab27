// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.vplm.config.nav.interfaces.modeler;

import java.util.List;

import matrix.db.Context;

public interface IFilterableNavModeler {
    /** The effectivity expression of the instance, "" when it has none. */
    String getEffectivityExpression(Context context, String instanceId) throws Exception;

    /** Physical ids of the models the instance's effectivity refers to. */
    List<String> getCriteriaModels(Context context, String instanceId) throws Exception;
}
