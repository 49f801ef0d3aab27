// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.vplm.config.modeler;

import java.util.*;

import com.lanvebex.i3dx.changelog.ChangeLogService;
import com.lanvebex.vplm.config.authoring.interfaces.modeler.IConfiguredEntityAuthoringModeler;
import com.lanvebex.vplm.config.authoring.interfaces.modeler.IFilterableAuthoringModeler;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.nav.interfaces.modeler.IConfiguredEntityNavModeler;
import com.lanvebex.vplm.config.nav.interfaces.modeler.IFilterableNavModeler;

import matrix.db.Context;
import matrix.db.Store;

/** Reads and writes the configuration data of items and instances (see ConfigData). */
public class ConfigurationModeler implements IConfiguredEntityNavModeler, IFilterableNavModeler,
        IConfiguredEntityAuthoringModeler, IFilterableAuthoringModeler {

    public List<String> getAttachedModels(Context context, String itemId) throws Exception {
        List<String> l = new ArrayList<>();
        for (Store.Conn c : ConfigData.contexts(ConfigData.elem(itemId))) {
            Store.Elem model = Store.db().find(c.to);
            if (model != null && !l.contains(model.physicalid)) l.add(model.physicalid);
        }
        return l;
    }

    public String getEffectivityExpression(Context context, String instanceId) throws Exception {
        return ConfigData.effectivity(ConfigData.elem(instanceId));
    }

    public List<String> getCriteriaModels(Context context, String instanceId) throws Exception {
        return ConfigData.models(ConfigData.effectivity(ConfigData.elem(instanceId)));
    }

    public void attachModels(Context context, String itemId, List<String> modelIds) throws Exception {
        Store.Elem item = ConfigData.elem(itemId);
        List<String> attached = getAttachedModels(context, itemId);
        for (String id : modelIds) {
            Store.Elem model = ConfigData.elem(id);
            if (attached.contains(model.physicalid)) continue;
            Store.Conn c = new Store.Conn();
            c.type = ConfigData.REL_CONTEXT;
            c.from = item.id;
            c.to = model.id;
            Store.db().initAttributes(c);
            Store.db().put(c);
            attached.add(model.physicalid);
            ChangeLogService.log(context, "Create", c, null);
        }
        hasContext(context, item, !attached.isEmpty());
    }

    public void detachModels(Context context, String itemId, List<String> modelIds) throws Exception {
        Store.Elem item = ConfigData.elem(itemId);
        Set<String> detach = new HashSet<>();
        for (String id : modelIds) detach.add(ConfigData.elem(id).id);
        for (Store.Conn c : ConfigData.contexts(item)) {
            if (!detach.contains(c.to)) continue;
            ChangeLogService.log(context, "Delete", c, null);
            Store.db().remove(c.id);
        }
        hasContext(context, item, !ConfigData.contexts(item).isEmpty());
    }

    public void enableCriteria(Context context, String itemId, ConfigurationConstants.Criteria criteria) throws Exception {
        Store.Elem item = ConfigData.elem(itemId);
        List<String> enabled = new ArrayList<>();
        for (String s : item.attrs.getOrDefault(ConfigData.ATTR_CRITERIA, "").split(",")) if (!s.isBlank()) enabled.add(s.trim());
        if (enabled.contains(criteria.name())) return;
        enabled.add(criteria.name());
        item.attrs.put(ConfigData.ATTR_CRITERIA, String.join(",", enabled));
        ChangeLogService.log(context, "Update", item, null);
    }

    public void setEffectivityExpression(Context context, String instanceId, String expression) throws Exception {
        ConfigData.setEffectivity(context, ConfigData.elem(instanceId), expression);
    }

    public void unsetEffectivityExpression(Context context, String instanceId) throws Exception {
        ConfigData.setEffectivity(context, ConfigData.elem(instanceId), "");
    }

    /** Duplicates a filterable instance through the delegation its modeler hands in: the physical id of the clone, null when none is made. */
    public String duplicateFilterable(Context context, com.lanvebex.vplm.config.modeler.interfaces.IFilterableModelerDelegation instance) throws Exception {
        com.lanvebex.vplm.config.modeler.interfaces.IFilterableModelerDelegation clone = instance.performClone(context);
        return clone == null ? null : clone.getPhysicalId(context);
    }

    /** Keeps the "has configuration context" flag of a VPM reference in step with its attached models. */
    private static void hasContext(Context context, Store.Elem item, boolean has) {
        if (!item.attrs.containsKey(ConfigData.ATTR_HAS_CONTEXT)
                && !Store.db().attributesOf(item.type).contains(ConfigData.ATTR_HAS_CONTEXT)) return;
        if (Boolean.toString(has).equals(item.attrs.get(ConfigData.ATTR_HAS_CONTEXT))) return;
        item.attrs.put(ConfigData.ATTR_HAS_CONTEXT, Boolean.toString(has));
        ChangeLogService.log(context, "Update", item, null);
    }
}
