// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.vplm.config.modeler;

import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.lanvebex.i3dx.PLM_ID;
import com.lanvebex.i3dx.changelog.ChangeLogService;

import matrix.db.Context;
import matrix.db.Store;

/**
 * Configuration data kept on the elements. Effectivity expressions are text (XML) on connections: a VPM
 * instance holds it in "PLMInstance.V_EffectivityCompliedForm" (with "PLMInstance.V_hasConfigEffectivity"),
 * another connection in "Effectivity Compiled Form". The models an expression refers to are the values of its
 * Model="..." attributes (ids or physical ids of model objects). The models attached to a configured item are
 * the objects its "Configuration Context" connections lead to; the enabled criteria are listed in its attribute
 * "Configuration Criteria".
 */
public final class ConfigData {

    public static final String ATTR_INSTANCE_EFFECTIVITY = "PLMInstance.V_EffectivityCompliedForm";
    public static final String ATTR_INSTANCE_HAS_EFFECTIVITY = "PLMInstance.V_hasConfigEffectivity";
    public static final String ATTR_EFFECTIVITY = "Effectivity Compiled Form";
    public static final String ATTR_HAS_CONTEXT = "PLMReference.V_hasConfigContext";
    public static final String ATTR_CRITERIA = "Configuration Criteria";
    public static final String REL_CONTEXT = "Configuration Context";

    private static final Pattern MODEL = Pattern.compile("\\bModel\\s*=\\s*\"([^\"]+)\"");

    private ConfigData() { }

    /** The element named by an id, a physical id or a PLM id; an exception when there is none. */
    public static Store.Elem elem(String id) throws Exception {
        Store.Elem e = Store.db().find(id);
        if (e == null && id != null) e = Store.db().find(new PLM_ID(id).getPhysicalID());
        if (e == null) throw new Exception("No element " + id);
        return e;
    }

    static boolean isInstance(Store.Elem e) {
        return !e.isObject() && (e.attrs.containsKey(ATTR_INSTANCE_EFFECTIVITY)
                || Store.db().attributesOf(e.type).contains(ATTR_INSTANCE_EFFECTIVITY));
    }

    /** The effectivity expression of a connection, "" when it has none. */
    public static String effectivity(Store.Elem e) {
        String v = e.attrs.get(isInstance(e) ? ATTR_INSTANCE_EFFECTIVITY : ATTR_EFFECTIVITY);
        return v == null ? "" : v;
    }

    /** Sets (or, with "" or null, removes) the effectivity expression of a connection. */
    public static void setEffectivity(Context context, Store.Elem e, String expression) {
        String expr = expression == null ? "" : expression;
        if (isInstance(e)) {
            e.attrs.put(ATTR_INSTANCE_EFFECTIVITY, expr);
            e.attrs.put(ATTR_INSTANCE_HAS_EFFECTIVITY, Boolean.toString(!expr.isEmpty()));
        } else e.attrs.put(ATTR_EFFECTIVITY, expr);
        e.modified = new Date();
        ChangeLogService.log(context, "Update", e, null);
    }

    /** Physical ids of the models an expression refers to. */
    public static List<String> models(String expression) {
        List<String> l = new ArrayList<>();
        Matcher m = MODEL.matcher(expression == null ? "" : expression);
        while (m.find()) {
            Store.Elem model = Store.db().find(m.group(1));
            String pid = model == null ? m.group(1) : model.physicalid;
            if (!l.contains(pid)) l.add(pid);
        }
        return l;
    }

    /** The "Configuration Context" connections of an item. */
    static List<Store.Conn> contexts(Store.Elem item) {
        List<Store.Conn> l = new ArrayList<>();
        for (Store.Conn c : Store.db().connections(item.id, true)) if (Store.db().isKindOf(c.type, REL_CONTEXT)) l.add(c);
        return l;
    }
}
