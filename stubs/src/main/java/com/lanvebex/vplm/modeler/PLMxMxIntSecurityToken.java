// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.modeler;

import com.lanvebex.vplm.data.interfaces.IPLMSecurityToken;

/** The security token of the integration's modelers. */
public class PLMxMxIntSecurityToken implements IPLMSecurityToken {
    public static final PLMxMxIntSecurityToken token = new PLMxMxIntSecurityToken();
}
