// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;

public interface IPLMDictionaryPublicInterfaceItf extends IPLMDictionaryPublicClassItf {
    boolean isAutomaticDeploymentInterface(Context context);
}
