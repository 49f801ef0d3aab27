// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplmcoredictionaryinterfaces;

import java.util.List;

import matrix.db.Context;

public interface IVPLMCoreDictionaryModeler {
    String getName();
    String getName(Context context);
    String getSuperModelerName(Context context);
    List<IVPLMCoreDictionaryType> getTypes();
}
