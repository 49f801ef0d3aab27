// Stand-in for the host PLM platform API: licence checks. No licence is ever granted here.
package com.calnera.apps.domain.util;

import java.util.Arrays;
import matrix.db.Context;

public final class FrameworkLicenseUtil {
    private FrameworkLicenseUtil() { }

    public static void checkLicenseReserved(Context ctx, String[] products) throws FrameworkException {
        throw new FrameworkException("No licence reserved for " + ctx.getUser() + " on " + Arrays.toString(products));
    }
}
