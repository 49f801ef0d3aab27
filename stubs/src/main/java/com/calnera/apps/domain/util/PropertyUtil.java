// Stand-in for the host PLM platform API: symbolic names and admin properties of the schema.
package com.calnera.apps.domain.util;

import java.util.*;
import matrix.db.Context;
import matrix.db.Store;

public final class PropertyUtil {
    private PropertyUtil() { }

    /** "type_ChangeAction" -> the name of the schema element of that kind registered or named so ("Change Action"); "" when none. */
    public static String getSchemaProperty(Context ctx, String symbolicName) {
        int u = symbolicName == null ? -1 : symbolicName.indexOf('_');
        if (u < 0) return "";
        String kind = symbolicName.substring(0, u), alias = symbolicName.substring(u + 1);
        for (Map.Entry<String, Map<String, String>> en : admins(kind).entrySet()) {
            if (en.getValue() != null && en.getValue().containsKey(symbolicName)) return en.getKey();
        }
        for (String name : admins(kind).keySet()) if (same(name, alias)) return name;
        return "";
    }

    /** A name registered on an admin object, e.g. ("policy", "Configured Part", "state_Superseded") -> the state name. */
    public static String getSchemaProperty(Context ctx, String adminType, String adminName, String symbolicName) {
        String registered = getAdminProperty(ctx, adminType, adminName, symbolicName);
        if (!registered.isEmpty()) return registered;
        int u = symbolicName.indexOf('_');
        String kind = symbolicName.substring(0, Math.max(u, 0)), alias = symbolicName.substring(u + 1);
        Store.PolicyDef p = Store.db().policies.get(adminName);
        if ("policy".equalsIgnoreCase(adminType) && p != null && "state".equals(kind))
            for (String s : p.states) if (same(s, alias)) return s;
        return "";
    }

    /** The value of a property of an admin object; "" when it has none. */
    public static String getAdminProperty(Context ctx, String adminType, String adminName, String key) {
        Map<String, String> props = admins(adminType.toLowerCase(Locale.ROOT)).get(adminName);
        String v = props == null ? null : props.get(key);
        return v == null ? "" : v;
    }

    static boolean same(String name, String alias) {
        return name.replaceAll("[^A-Za-z0-9]", "").equalsIgnoreCase(alias.replaceAll("[^A-Za-z0-9]", ""));
    }

    /** Admin objects of one kind, by name, with their properties (null when a kind keeps none). */
    static Map<String, Map<String, String>> admins(String kind) {
        Store db = Store.db();
        Map<String, Map<String, String>> m = new LinkedHashMap<>();
        switch (kind) {
            case "type": case "relationship": case "interface":
                for (Store.SchemaType t : db.types.values()) if (kind.equals(t.kind)) m.put(t.name, t.properties);
                break;
            case "attribute":
                for (String a : db.attributes.keySet()) m.put(a, null);
                break;
            case "policy":
                for (Store.PolicyDef p : db.policies.values()) m.put(p.name, p.properties);
                break;
            case "person": case "role": case "group":
                for (Store.UserDef u : db.users.values()) if (kind.equals(u.kind)) m.put(u.name, u.properties);
                break;
            default:
        }
        return m;
    }
}
