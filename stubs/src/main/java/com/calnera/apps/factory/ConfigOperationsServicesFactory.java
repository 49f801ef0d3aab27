// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.calnera.apps.factory;

import java.util.Hashtable;
import java.util.Map;

import com.calnera.apps.interfaces.ICfgOperationImplementer;
import com.calnera.apps.interfaces.IConfiguredOperationsServices;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.lanvebex.i3dx.changelog.ChangeLogService;
import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.modeler.ConfigData;

import matrix.db.Context;
import matrix.db.Store;

/** Configured operations on instances, done on the data. */
public class ConfigOperationsServicesFactory {

    private static final IConfiguredOperationsServices SERVICES = new IConfiguredOperationsServices() {

        public ICfgOperationImplementer.ConfiguredOperationResults EvolveInstance(Context context, Hashtable options,
                IConfigNavListOfFilterables instances) throws Exception {
            ICfgOperationImplementer.ConfiguredOperationResults r = new ICfgOperationImplementer.ConfiguredOperationResults();
            LWCServices.beginUserfact(context, "EvolveInstance", "");
            try {
                for (String id : instances.getPhysicalIds()) {
                    Store.Elem old = ConfigData.elem(id);
                    if (old.isObject()) throw new Exception("Not an instance: " + id);
                    Store.Conn o = (Store.Conn) old, evolved = new Store.Conn();
                    evolved.type = o.type;
                    evolved.from = o.from;
                    evolved.to = o.to;
                    evolved.attrs.putAll(o.attrs);
                    evolved.interfaces.addAll(o.interfaces);
                    evolved.owner = context.getUser();
                    Store.db().put(evolved);
                    ChangeLogService.log(context, "Create", evolved, o);
                    r.results.put(o.physicalid, new ICfgOperationImplementer.ConfiguredOperationResult(
                            new ICfgOperationImplementer.NewInstanceCreatedResult(evolved.physicalid)));
                }
            } finally {
                LWCServices.endUserfact(context);
            }
            return r;
        }

        public void setVariantEffectivities(Context context, Map<String, Object> expressions, IConfigNavListOfFilterables instances)
                throws Exception {
            for (String id : instances.getPhysicalIds()) {
                Object e = expressions.get(id);
                if (e instanceof IConfigExpressionServices.CfgExpressionDomain)
                    ConfigData.setEffectivity(context, ConfigData.elem(id), ((IConfigExpressionServices.CfgExpressionDomain) e).getExpression());
            }
        }
    };

    public static IConfiguredOperationsServices getVariant() { return SERVICES; }

    /** The same services, as the platform's authoring services provider hands them out. */
    public static IConfiguredOperationsServices getConfiguredOperationsServices() { return SERVICES; }
}
