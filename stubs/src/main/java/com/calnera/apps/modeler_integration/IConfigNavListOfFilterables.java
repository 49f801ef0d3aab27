// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.calnera.apps.modeler_integration;

import java.util.List;
import java.util.Map;

import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;

import matrix.db.Context;

/** Connections whose effectivity can be read and written. */
public interface IConfigNavListOfFilterables {

    /** Physical ids of the connections of the list. */
    List<String> getPhysicalIds();

    /** Physical id of each connection -> list holding its effectivity expression (connections without one left out). */
    Map<String, List<String>> getExpressions(Context context, IConfigExpressionServices.CfgDomain domain, EnumTypeExpr type,
            IConfigExpressionServices.CfgExpressionView view, boolean withDetails, boolean compact, Map<String, String> options)
            throws Exception;
}
