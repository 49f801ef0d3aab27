// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IPLMDictionaryPublicItf {
    IPLMDictionaryPublicClassItf getClass(Context context, String name);
    IPLMDictionaryPublicInterfaceItf getInterface(Context context, String name);
    IPLMDictionaryPublicRelationClassItf getRelationClass(Context context, String name);
    boolean isNewTypingActivated(Context context) throws MatrixException;
}
