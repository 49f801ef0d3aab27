// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplmcoredictionaryinterfaces;

import matrix.db.Context;

public interface IVPLMCoreDictionaryExtensionType {
    String getName();
    String getName(Context context);
    IVPLMCoreDictionaryModeler getModeler();
    IVPLMCoreDictionaryModeler getModeler(Context context);
    IVPLMCoreDictionaryAttribute getAttribute(Context context, String name);
}
