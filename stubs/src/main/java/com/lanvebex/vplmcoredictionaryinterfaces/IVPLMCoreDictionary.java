// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplmcoredictionaryinterfaces;

import matrix.db.Context;

public interface IVPLMCoreDictionary {
    IVPLMCoreDictionaryType getType(Context context, String name);
    IVPLMCoreDictionaryType getType(String name);
    IVPLMCoreDictionaryExtensionType getExtensionType(Context context, String name);
    IVPLMCoreDictionaryExtensionType getExtensionType(String name);
    IVPLMCoreDictionaryModeler getModeler(Context context, String name);
    IVPLMCoreDictionaryModeler getModeler(String name);
}
