// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.platform.model.templates.services;

import com.lanvebex.platform.model.Authoring;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.NavBus;
import matrix.db.Context;
import matrix.db.Select;
import matrix.db.Store;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NavigationTemplates {
    private NavigationTemplates() { }

    /**
     * For each object (by id or physical id, in order), the connections of the given type (or a kind of it)
     * that leave it, each as select -> value; a select naming an attribute of the connection gives its value.
     */
    public static List<List<Map<String, String>>> getRelationshipsFrom_fromBusinessObjects(Context ctx, List<String> objectIds,
            String relType, List<String> selects) throws CommonWebException {
        Store db = Store.db();
        List<List<Map<String, String>>> result = new ArrayList<>();
        for (String id : objectIds) {
            List<Map<String, String>> rels = new ArrayList<>();
            for (Store.Conn c : db.connections(NavBus.find(id).id, true)) {
                if (relType != null && !db.isKindOf(c.type, relType)) continue;
                Map<String, String> row = new LinkedHashMap<>();
                for (String select : selects) {
                    String key = Authoring.attributeKey(c, select);
                    String v = c.attrs.containsKey(key) ? c.attrs.get(key) : Select.value(ctx, c, select);
                    if (c.attrs.containsKey(key) || !v.isEmpty()) row.put(select, v);
                }
                rels.add(row);
            }
            result.add(rels);
        }
        return result;
    }
}
