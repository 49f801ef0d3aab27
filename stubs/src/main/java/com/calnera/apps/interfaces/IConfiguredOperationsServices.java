// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.calnera.apps.interfaces;

import java.util.Hashtable;
import java.util.Map;

import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;

import matrix.db.Context;

public interface IConfiguredOperationsServices {

    /** Evolves each instance of the list: a new instance like it, made from it. */
    ICfgOperationImplementer.ConfiguredOperationResults EvolveInstance(Context context, Hashtable options,
            IConfigNavListOfFilterables instances) throws Exception;

    /** Sets on each instance of the list the expression given for its physical id (an IConfigExpressionServices.CfgExpressionDomain). */
    void setVariantEffectivities(Context context, Map<String, Object> expressions, IConfigNavListOfFilterables instances)
            throws Exception;
}
