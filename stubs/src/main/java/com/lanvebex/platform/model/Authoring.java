// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.platform.model;

import com.lanvebex.i3dx.changelog.ChangeLogService;
import matrix.db.Context;
import matrix.db.Store;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The changes the navigation services make on the data, logged in the change log like any authoring. */
public final class Authoring {
    private Authoring() { }

    /**
     * The name under which an element keeps an attribute: the given name when the element or its type has
     * it, else the element's attribute whose short name (after the last '.') is the same; else the name given.
     */
    public static String attributeKey(Store.Elem e, String name) {
        List<String> known = new ArrayList<>(e.attrs.keySet());
        known.addAll(Store.db().attributesOf(e.type));
        if (known.contains(name)) return name;
        String shortName = name.substring(name.lastIndexOf('.') + 1);
        for (String k : known) if (k.substring(k.lastIndexOf('.') + 1).equals(shortName)) return k;
        return name;
    }

    public static void setAttribute(Context ctx, Store.Elem e, String name, String value) {
        e.attrs.put(attributeKey(e, name), value == null ? "" : value);
        touched(ctx, e);
    }

    /** Marks the element modified and logs the modification. */
    public static void touched(Context ctx, Store.Elem e) {
        e.modified = new Date();
        ChangeLogService.log(ctx, "Update", e, null);
    }

    /** Moves the from end of a connection to another object. */
    public static void reparent(Context ctx, Store.Conn c, Store.Obj newParent) {
        c.from = newParent.id;
        touched(ctx, c);
    }
}
