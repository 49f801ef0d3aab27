// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.plm.config.sync;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncECCModelerAbstraction;
import com.lanvebex.vplm.config.modeler.ConfigData;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;

import matrix.db.Context;
import matrix.db.Store;

/**
 * Engineering configuration of the ENG side: a part is configured when it is governed by the configured-part
 * policy; the effectivity of a connection is its "Effectivity Compiled Form" (see ConfigData).
 */
public class ECCSyncModelerAbstraction implements IVPLMSyncECCModelerAbstraction {

    /** Effectivity stored as current by each context. */
    private static final Map<Context, String> CURRENT = Collections.synchronizedMap(new WeakHashMap<>());

    public ECCSyncModelerAbstraction() { }

    public boolean isConfigured(Context context, VPLMBusObject part) throws VPLMIntegException {
        Store.Obj o = Store.db().obj(part.getIdForADK());
        return o != null && o.policy != null && o.policy.equals(PropertyUtil.getSchemaProperty(context, "policy_ConfiguredPart"));
    }

    /** Keeps the effectivity of the element as the current one of the context (mode 1: its current view). */
    public void storeEffectivityCurrent(Context context, VPLMBusObject object, int mode) throws VPLMIntegException {
        CURRENT.put(context, ConfigData.effectivity(elem(object.getIdForADK())));
    }

    /** Ids of the models the current effectivity of the context refers to. */
    public String[] getModelsWithEffectivityCurrent(Context context) throws VPLMIntegException {
        List<String> models = ConfigData.models(CURRENT.getOrDefault(context, ""));
        String[] ids = new String[models.size()];
        for (int i = 0; i < ids.length; i++) {
            Store.Elem model = Store.db().find(models.get(i));
            ids[i] = model == null ? models.get(i) : model.id;
        }
        return ids;
    }

    /** The effectivity of the connection as the key of the entry; null when it has none. */
    public Map.Entry<String, String> getEffectivityValidated(Context context, VPLMBusConnection connection) throws VPLMIntegException {
        String expression = ConfigData.effectivity(elem(connection.getIdForADK()));
        return expression.isEmpty() ? null : new AbstractMap.SimpleEntry<>(expression, null);
    }

    /** Sets the key of the entry as the effectivity of the connection. */
    public void setEffectivityValidated(Context context, VPLMBusConnection connection, Map.Entry<String, String> effectivity)
            throws VPLMIntegException {
        ConfigData.setEffectivity(context, elem(connection.getIdForADK()), effectivity == null ? null : effectivity.getKey());
    }

    private static Store.Elem elem(String id) throws VPLMIntegException {
        try {
            return ConfigData.elem(id);
        } catch (Exception e) {
            throw new VPLMIntegException(e);
        }
    }
}
