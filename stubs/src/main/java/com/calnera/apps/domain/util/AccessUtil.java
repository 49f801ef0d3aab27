// Stand-in for the host PLM platform API: reads of an access mask.
package com.calnera.apps.domain.util;

import matrix.db.Access;

public final class AccessUtil {
    private AccessUtil() { }

    public static boolean hasReadWriteAccess(Access access) {
        return access.hasReadAccess() && access.hasModifyAccess();
    }
}
