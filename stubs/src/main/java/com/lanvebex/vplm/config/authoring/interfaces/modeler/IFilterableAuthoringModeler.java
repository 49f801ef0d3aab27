// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.vplm.config.authoring.interfaces.modeler;

import matrix.db.Context;

public interface IFilterableAuthoringModeler {
    void setEffectivityExpression(Context context, String instanceId, String expression) throws Exception;

    void unsetEffectivityExpression(Context context, String instanceId) throws Exception;
}
