// Stand-in for the host PLM platform API: person-level application settings.
package com.calnera.apps.common;

import matrix.db.Context;
import matrix.db.Store;

public final class Person {
    private Person() { }

    /** The context user's design responsibility, "{type}{name}{revision}" of the organization object, "" when none is set. */
    public static String getDesignResponsibility(Context ctx) {
        Store.UserDef u = Store.db().users.get(ctx.getUser());
        String v = u == null ? null : u.properties.get("preference_DesignResponsibility");
        return v == null ? "" : v;
    }
}
