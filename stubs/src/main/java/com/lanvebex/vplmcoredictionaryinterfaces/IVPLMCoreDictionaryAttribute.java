// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplmcoredictionaryinterfaces;

import matrix.db.Context;

public interface IVPLMCoreDictionaryAttribute {
    String getName(Context context);
    String getAttributeType(Context context);
    String getMaxLength(Context context);
    boolean isEnumType(Context context);
    IVPLMCoreDictionaryExtensionType getExtensionType(Context context);
}
