// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.i3dxnavbuscollab.itf;

import com.lanvebex.platform.model.Authoring;
import matrix.db.Context;
import matrix.db.Select;
import matrix.db.Store;

import java.util.Hashtable;

/**
 * What the collaboration knows of an element: its basics and attributes read from the data; a key not
 * read yet is taken as an attribute short name, else evaluated as a select on the element, when asked for.
 */
final class CollabAttributeInfo extends Hashtable<String, Object> {
    private final transient Context ctx;
    private final transient String id;

    CollabAttributeInfo(Context ctx, Store.Elem e) {
        this.ctx = ctx;
        this.id = e.id;
        put("id", e.id);
        put("physicalid", e.physicalid);
        put("type", e.type);
        put("owner", e.owner);
        String logical = e.attrs.getOrDefault("logicalid", "");
        put("logicalid", logical.isEmpty() ? Select.value(ctx, e, "logicalid") : logical);
        if (e instanceof Store.Obj) {
            Store.Obj o = (Store.Obj) e;
            put("name", o.name);
            put("revision", o.revision);
            put("policy", o.policy);
            put("current", o.current);
        }
        putAll(e.attrs);
    }

    @Override
    public synchronized Object get(Object key) {
        Object v = super.get(key);
        if (v != null || !(key instanceof String)) return v;
        Store.Elem e = Store.db().find(id);
        if (e == null) return null;
        String k = Authoring.attributeKey(e, (String) key);
        if (e.attrs.containsKey(k)) return e.attrs.get(k);
        String s = Select.value(ctx, e, (String) key);
        if (s.isEmpty()) s = Select.value(ctx, e, "attribute[" + key + "]");
        if (!s.isEmpty()) put((String) key, s);
        return s.isEmpty() ? null : s;
    }
}
