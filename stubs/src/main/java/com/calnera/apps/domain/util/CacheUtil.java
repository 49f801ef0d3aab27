// Stand-in for the host PLM platform API: the server cache, kept in the in-memory database (emptied with it).
package com.calnera.apps.domain.util;

import java.util.*;
import matrix.db.Context;
import matrix.db.Store;

public final class CacheUtil {
    private static final String TABLE = "CacheUtil";

    private CacheUtil() { }

    public static Object getCacheObject(Context ctx, String key) throws FrameworkException {
        return row().get(key);
    }

    public static void setCacheObject(Context ctx, String key, Object value) throws FrameworkException {
        row().put(key, value == null ? null : String.valueOf(value));
    }

    private static Map<String, String> row() {
        synchronized (Store.db()) {
            List<Map<String, String>> rows = Store.db().tables.computeIfAbsent(TABLE, k -> new ArrayList<>());
            if (rows.isEmpty()) rows.add(new LinkedHashMap<>());
            return rows.get(0);
        }
    }
}
