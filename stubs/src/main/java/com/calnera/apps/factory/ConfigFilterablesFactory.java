// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.calnera.apps.factory;

import java.util.*;

import com.calnera.apps.interfaces.IConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.modeler.ConfigData;

import matrix.db.Context;

public class ConfigFilterablesFactory {

    /** Lists of connections whose effectivity (see ConfigData) is read from the data. */
    public static IConfigFilterablesFactory getConfigFilterablesFactory(Context context) {
        return (ctx, connections) -> {
            List<String> ids = new ArrayList<>();
            for (INavBusConnection c : connections) ids.add(ConfigData.elem(c.getOxid().getPhysicalid()).physicalid);
            return new IConfigNavListOfFilterables() {
                public List<String> getPhysicalIds() { return ids; }

                public Map<String, List<String>> getExpressions(Context c, CfgDomain domain, EnumTypeExpr type, CfgExpressionView view,
                        boolean withDetails, boolean compact, Map<String, String> options) throws Exception {
                    Map<String, List<String>> m = new LinkedHashMap<>();
                    for (String id : ids) {
                        String expr = ConfigData.effectivity(ConfigData.elem(id));
                        if (!expr.isEmpty()) m.put(id, new ArrayList<>(List.of(expr)));
                    }
                    return m;
                }
            };
        };
    }
}
