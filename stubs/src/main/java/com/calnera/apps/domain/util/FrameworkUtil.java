// Stand-in for the host PLM platform API: installed applications and symbolic names of admin objects.
package com.calnera.apps.domain.util;

import java.util.Map;
import matrix.db.Context;
import matrix.db.Store;

public final class FrameworkUtil {
    private FrameworkUtil() { }

    /** An application is registered when the platform settings hold a non-empty value (its version) for the rule. */
    public static boolean isSuiteRegistered(Context ctx, String rule, boolean cached, String pattern, String vault) {
        String v = Store.db().settings.get(rule);
        return v != null && !v.isEmpty();
    }

    /** ("type", "Change Action") -> "type_ChangeAction", or the symbolic name registered on the admin object. */
    public static String getAliasForAdmin(Context ctx, String adminType, String adminName, boolean cached) throws FrameworkException {
        String kind = adminType.toLowerCase(java.util.Locale.ROOT);
        Map<String, Map<String, String>> admins = PropertyUtil.admins(kind);
        if (!admins.containsKey(adminName))
            throw new FrameworkException("No " + adminType + " '" + adminName + "' in the schema");
        Map<String, String> props = admins.get(adminName);
        if (props != null)
            for (String k : props.keySet()) if (k.startsWith(kind + "_")) return k;
        return kind + "_" + adminName.replaceAll("[^A-Za-z0-9]", "");
    }
}
