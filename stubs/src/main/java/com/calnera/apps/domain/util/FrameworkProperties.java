// Stand-in for the host PLM platform API: application properties, read from the platform settings.
package com.calnera.apps.domain.util;

import matrix.db.Context;
import matrix.db.Store;

public final class FrameworkProperties {
    private FrameworkProperties() { }

    /** null when the property is not set. */
    public static String getProperty(Context ctx, String key) throws FrameworkException {
        return Store.db().settings.get(key);
    }
}
